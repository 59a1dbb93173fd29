/*
 * Hosts the Flutter main page and runs the start-up work that follows login. It reads a deep link
 * and a push message from the launching intent, starts push and statistics, asks the message
 * center channel for unread messages, and triggers update checks. Deep links come from two
 * sources: the intent's deepLinkBundle and a path saved in preferences under key_web_to_app_path.
 * Both are dispatched after a delay through a main-thread Handler, and the saved path is removed
 * as soon as it is scheduled.
 */
package com.jalvozo.xunyu

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alibaba.android.arouter.launcher.ARouter
import com.baidu.mobstat.StatService
import com.baidu.sapi2.SapiAccountManager
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.jalvozo.xunyu.flutter.FlutterChannelRegistry
import com.jalvozo.xunyu.flutter.MessageCenterChannel
import com.jalvozo.xunyu.push.PushInitializer
import com.jalvozo.xunyu.push.PushMessageDispatcher
import com.jalvozo.xunyu.push.PushMsg
import com.jalvozo.xunyu.scheme.SchemeDispatcher
import com.jalvozo.xunyu.update.UpdateManager
import com.jalvozo.xunyu.utils.PreferenceUtils

class MainActivity : FlutterBoostActivity() {
    private val tag: String = "MainActivity"
    /**
     * Bound to the main looper so the delayed deep-link runnables run on the UI thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Written by handleDeepLink and read by openSchemeUrl only when the delayed runnable fires, so
     * whatever value it holds at that moment is what gets dispatched.
     */
    private var schemeUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isLogin: Boolean = isLoggedIn()
        // 处理scheme跳转时携带的参数
        handleDeepLink(getIntent(), 1000)
        handlePushBundle()
        // 初始化消息推送
        PushInitializer.initPush(this)

        // 手动激活百度移动统计
        StatService.start(BaseApplication.appContext)
        // getInstance may return null and the channel may be missing; in either case the
        // unread-message request is skipped.
        FlutterChannelRegistry.getInstance()?.getChannel<MessageCenterChannel>("com.baidu.MessageCenter")
            ?.let { messageCenterChannel ->
                messageCenterChannel.requestUnreadMessage()
            }
        UpdateManager.getInstance().showMainPositionUpdate(this)
        UpdateManager.getInstance().checkUpdate(this)
    }

    // 推送消息分发
    private fun handlePushBundle() {
        // Expects a Parcelable PushMsg under msg inside pushBundle; a missing bundle or message
        // does nothing, and each message gets a fresh dispatcher.
        val pushBundle = intent.getBundleExtra("pushBundle")
        if (pushBundle != null) {
            val msg = pushBundle.getParcelable<PushMsg>("msg")
            msg?.let {
                val dispatcher: PushMessageDispatcher = PushMessageDispatcher()
                dispatcher.dispatch(it)
            }
        }
    }

    private fun handleDeepLink(intent: Intent?, delay: Int) {
        var switchTab = ""
        // Reset first so that a launch without a deep link doesn't dispatch an earlier value.
        schemeUrl = null
        if (intent != null) {
            val bundle = intent.getBundleExtra("deepLinkBundle")
            if (bundle != null) {
                switchTab = bundle.getString("switchTab", "")
                schemeUrl = bundle.getString("schemeUrl", null)
            }
        }
        // 延迟执行
        if (schemeUrl != null) {
            handler.postDelayed(Runnable { openSchemeUrl() }, delay.toLong())
        }
        // The default is an empty string, so an absent key and an empty stored value both skip the
        // branch below.
        val noLoginSchemeUrl = PreferenceUtils.getPreference(
            getApplicationContext(),
            "key_web_to_app_path",
            ""
        )
        if (!noLoginSchemeUrl.isNullOrEmpty()) {
            handler.postDelayed(Runnable { handleNoLoginScheme(noLoginSchemeUrl) }, delay.toLong())
            // Removed right after scheduling, before the runnable runs, so the same saved path is
            // not handled again on a later launch.
            PreferenceUtils.removePreference(getApplicationContext(), "key_web_to_app_path")
        }
    }

    private fun openSchemeUrl() {
        SchemeDispatcher.getInstance().dispatch(schemeUrl)
    }

    private fun handleNoLoginScheme(noLoginSchemeUrl: String) {
        // Any string starting with http, which includes https, is treated as a web address and
        // opened with webview_type 1 in a new task; for example, an http address goes to the web
        // activity, while anything else is handed to SchemeDispatcher.
        if (noLoginSchemeUrl.startsWith("http") || noLoginSchemeUrl.startsWith("https")) {
            // WEB SCHEME
            val bundle = Bundle()
            bundle.putString("web_url", noLoginSchemeUrl)
            bundle.putInt("webview_type", 1)
            ARouter.getInstance().build("/core/CommonWebActivity").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).with(bundle).navigation()
        } else {
            SchemeDispatcher.getInstance().dispatch(noLoginSchemeUrl)
        }
    }

    /**
     * Same guarded check as in LoginProtocolActivity: any Throwable from the account manager
     * counts as not logged in.
     */
    fun isLoggedIn(): Boolean {
        return try {
            SapiAccountManager.getInstance().isLogin
        } catch (t: Throwable) {
            Log.d(tag, "SapiAccountManager not init")
            false
        }
    }
}
