/*
 * Sets up FlutterBoost and routes native page names from the scheme dispatcher to Flutter pages.
 * init first registers a scheme handler for each page name. It then starts FlutterBoost with a
 * callback that wires the channel registry, an engine lifecycle listener and the native webview
 * plugin into each engine it provides. isInitialized gates page requests, so a scheme handler that
 * fires before setup finishes returns without opening anything.
 */
package com.jalvozo.xunyu.flutter

import android.app.Application
import android.content.Context
import com.jalvozo.xunyu.BaseApplication
import com.jalvozo.xunyu.flutter.plugins.webview.NativeWebviewRegistrar
import com.jalvozo.xunyu.scheme.SchemeDispatcher
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.engine.FlutterEngine

/**
 * Flutter 模块初始化类
 */
class FlutterModule {
    private var pendingTask: PendingTask? = null
    private lateinit var mChannelManager: FlutterChannelRegistry

    companion object {
        private var instance: FlutterModule? = null

        @Volatile
        var isInitialized = false
            private set

        /**
         * Creates the instance on the first call and never returns null after that, even though
         * the return type is nullable.
         */
        fun getInstance(): FlutterModule? {
            if (instance == null) {
                instance = FlutterModule()
            }
            return instance
        }
    }

    /**
     * Lazy, so every engine gets the same listener object; an engine restart disposes every
     * channel in the registry.
     */
    private val mEngineLifecycleListener by lazy {
        object : FlutterEngine.EngineLifecycleListener {
            override fun onPreEngineRestart() {
                mChannelManager.dispose()
            }

            override fun onEngineWillDestroy() {}
        }
    }

    fun init(context: Context) {
        // Handlers are registered before Flutter exists, which is why trackPage checks
        // isInitialized.
        registerPageListeners()
        initFlutter(context)
        flushPendingTask()
    }

    fun initFlutter(ctx: Context) {
        // Assigned before setup so the engine callback and the restart listener can use it.
        mChannelManager = FlutterChannelRegistry.createInstance()
        val engineListener = FlutterBoost.Callback { engine ->
            mChannelManager.setup(engine)
            engine.addEngineLifecycleListener(mEngineLifecycleListener)
            NativeWebviewRegistrar.registerPlugin(engine)
        }
        FlutterBoost.instance().setup(
            ctx as Application,
            FlutterPageNavigator(),
            engineListener
        )
        isInitialized = true
    }

    private fun registerPageListeners() {
        getNativePageNames().forEach {
            // Each page name maps to its own handler; the handler ignores the first two arguments
            // and passes along only the params.
            SchemeDispatcher.getInstance().registerHandler(
                it
            ) { _, _, params ->
                trackPage(it, params)
            }
        }
    }

    private fun flushPendingTask() {
        pendingTask?.let {
            trackPage(it.url, null)
        }
    }

    private class PendingTask(val url: String)

    private fun trackPage(
        url: String,
        params: HashMap<String, String>?
    ) {
        if (!isInitialized) {
            return
        }
        val pageUrl = buildPageUrl(url)
        openUrl(BaseApplication.appContext, pageUrl, params)
    }
}
