/*
 * Handles Flutter calls on the exception-reporting channel. An "uploadException" call has its
 * time, page, message and stack trace read and passed to FlutterException, and the caller gets
 * true. Any exception thrown while handling is logged with the method name and sent back to Dart
 * as an error whose code is "FlutterExceptionChannel".
 */
package com.jalvozo.xunyu.flutter

import com.baidu.duer.superapp.flutter.channel.flutterexception.FlutterException
import com.orhanobut.logger.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterExceptionChannel(messenger: BinaryMessenger) : BaseChannelHandler(messenger) {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Method names other than uploadException match no branch, so no result is sent for
            // them.
            when (call.method) {
                "uploadException" -> {
                    reportException(call, result)
                }
            }
        } catch (e: Exception) {
            Logger.e("FlutterExceptionChannel onMethodCall error: ${call.method}")
            result.error("FlutterExceptionChannel", e.message, null)
        }
    }

    override fun getChannelName(): String {
        return "com.baidu.FlutterExceptionChannel"
    }

    /**
     * 上报flutter异常错误
     */
    private fun reportException(call: MethodCall, result: MethodChannel.Result) {
        // Any key Dart leaves out reads as null and is passed on to FlutterException as null.
        val time = call.argument<Long>("time")
        val page = call.argument<String>("page")
        val message = call.argument<String>("message")
        val stackTrace = call.argument<String>("stackTrace")
        FlutterException(time, page, message, stackTrace)
        result.success(true)
    }
}
