/*
 * Base for native handlers of one Flutter channel: building it creates the channel under the
 * subclass's name and installs itself as the call handler. invokeMethod logs any exception and
 * drops it, so callers get no failure signal.
 */
package com.jalvozo.xunyu.flutter

import com.orhanobut.logger.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

abstract class BaseChannelHandler(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {

    private val channel: MethodChannel = MethodChannel(messenger, getChannelName()).apply {
        setMethodCallHandler(this@BaseChannelHandler)
    }

    abstract fun getChannelName(): String

    protected fun invokeMethod(method: String, arguments: Any? = null, callback: MethodChannel.Result? = null) {
        try {
            channel.invokeMethod(method, arguments, callback)
        } catch (e: Exception) {
            Logger.t("MethodChannel")
                .e("invokeMethod exception in MethodChannel ${getChannelName()}: ${e.message}")
        }
    }

    open fun dispose() {
        // 默认什么都不做，需要时覆盖
    }
}
