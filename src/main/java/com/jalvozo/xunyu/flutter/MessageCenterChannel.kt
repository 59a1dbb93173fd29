/*
 * Handles the message-center Flutter channel. Incoming calls are matched by method name, and
 * failures are logged and returned to Dart as errors. requestUnreadMessage sends a call the other
 * way, to Dart, through the base class's invokeMethod.
 */
package com.jalvozo.xunyu.flutter

import com.orhanobut.logger.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MessageCenterChannel(messenger: BinaryMessenger) : BaseChannelHandler(messenger) {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {

                "updateUnreadMessageCount" -> {

                }
            }
        } catch (e: Exception) {
            Logger.e("MessageCenterChannel onMethodCall error ${call.method}")
            result.error("MessageCenterChannel", e.message, null)
        }
    }

    override fun getChannelName(): String {
        return "com.baidu.MessageCenter"
    }

    fun requestUnreadMessage() {
        // Sends only the method name, with no arguments.
        invokeMethod("requestUnreadMessage")
    }
}
