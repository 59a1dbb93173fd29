package com.jalvozo.xunyu.account

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.CookieManager
import com.baidu.sapi2.PassportSDK
import com.baidu.sapi2.SapiAccountManager
import com.jalvozo.xunyu.ActivityLifecycleManager
import com.jalvozo.xunyu.commonui.CommonDialog
import com.jalvozo.xunyu.http.HttpClient

/**
 * The signed-in user, answered from the account SDK's session, and the web pages' user agent.
 */
object UserManager {
    private var appContext: Context? = null

    /**
     * The user agent the web pages are loaded with.
     */
    var userAgent: String? = null

    /**
     * Where the web pages are served; they and the app server read BDUSS from a cookie.
     */
    @JvmField
    var webUrl = "https://app.example"

    /**
     * Whether [url] is one of the app's own pages (on [webUrl]'s host): only these may call native.
     */
    @JvmStatic
    fun isAppPage(url: String?): Boolean = url != null && Uri.parse(url).host == Uri.parse(webUrl).host

    @JvmStatic
    fun getInstance() = this

    fun setContext(context: Context) {
        appContext = context
    }

    fun getBduss(): String? = SapiAccountManager.getInstance().session?.bduss

    fun isLoggedIn(): Boolean = SapiAccountManager.getInstance().isLogin

    /**
     * Logs out through the account SDK, whose logout callback does the rest; with [post] the
     * logout is handed to the main thread first (for callers on other threads).
     */
    fun logout(post: Boolean) {
        if (post) {
            Handler(Looper.getMainLooper()).post { SapiAccountManager.getInstance().logout() }
        } else {
            SapiAccountManager.getInstance().logout()
        }
    }

    fun showLogoutDialog() {
        val activity = ActivityLifecycleManager.getInstance().lastActivity ?: return
        CommonDialog.Builder(activity)
            .setTitle("退出登录")
            .setContent("确定要退出当前帐号吗？", Gravity.CENTER)
            .setCancelButton("取消", null)
            .setConfirmButton("确定") { logout(false) }
            .show()
    }

    fun loadAccountCenter() {
        PassportSDK.getInstance().loadAccountCenter(appContext)
    }

    fun syncBdussToCookie() {
        val cookieManager = CookieManager.getInstance()
        for (url in listOf(webUrl, HttpClient.baseUrl)) {
            cookieManager.setCookie(url, "BDUSS=" + (getBduss() ?: "") + "; path=/")
        }
    }
}
