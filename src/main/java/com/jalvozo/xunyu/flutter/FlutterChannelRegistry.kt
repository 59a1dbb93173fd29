/*
 * Keeps one process-wide registry of Flutter method-channel handlers keyed by channel name.
 * getInstance returns null until createInstance has run. setup(engine) then builds each handler on
 * the engine's binary messenger, getChannel looks handlers up by name, and dispose tears them all
 * down.
 */
package com.jalvozo.xunyu.flutter

import io.flutter.embedding.engine.FlutterEngine

class FlutterChannelRegistry private constructor() {

    companion object {

        private var instance: FlutterChannelRegistry? = null

        fun getInstance(): FlutterChannelRegistry? {
            return instance
        }

        /**
         * Each call replaces the stored instance, so an earlier registry is no longer reachable
         * through getInstance.
         */
        fun createInstance(): FlutterChannelRegistry {
            val registry = FlutterChannelRegistry()
            instance = registry
            return registry
        }
    }

    private val mChannels = HashMap<String, BaseChannelHandler>()

    private fun registerChannel(handler: BaseChannelHandler) {
        val channelName = handler.getChannelName()
        // A second handler with the same channel name replaces the first.
        mChannels[channelName] = handler
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : BaseChannelHandler> getChannel(channelName: String): T? {
        // The cast is unchecked, so asking for the wrong handler type fails where the result is
        // used, not here.
        return mChannels[channelName] as T?
    }

    fun dispose() {
        mChannels.values.forEach { item ->
            item.dispose()
        }
    }

    fun setup(engine: FlutterEngine) {
        val channelSender = engine.dartExecutor.binaryMessenger
        // 注册各个通道
        registerChannel(AppChannelHandler(channelSender))
        registerChannel(FlutterExceptionChannel(channelSender))
        registerChannel(MessageCenterChannel(channelSender))
    }
}
