/*
 * Answers Flutter calls on one method channel by matching the method name and fetching values from
 * native managers for version, account, headers, logging, updates and dialogs. Most replies are a
 * map with the value under the "data" key. Because the constructor registers the handler on the
 * default EventBus, login and logout events are forwarded to Flutter as "login" (with the bduss)
 * and "logout" calls. dispose must be called to unregister it. An exception thrown while
 * dispatching a call is logged and returned as an "AppChannel" error.
 */
package com.jalvozo.xunyu.flutter

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import com.baidu.sapi2.SapiAccountManager
import com.jalvozo.xunyu.ActivityLifecycleManager
import com.jalvozo.xunyu.BaseApplication
import com.jalvozo.xunyu.account.UserManager
import com.jalvozo.xunyu.commonui.CommonDialog
import com.jalvozo.xunyu.event.LoginEvent
import com.jalvozo.xunyu.event.LogoutEvent
import com.jalvozo.xunyu.push.PushManager
import com.jalvozo.xunyu.update.UpdateManager
import com.jalvozo.xunyu.utils.HttpHeaderUtils
import com.jalvozo.xunyu.utils.SystemUtils
import com.jalvozo.xunyu.utils.UserAgentUtils
import com.jalvozo.xunyu.utils.logging.LogFileManager
import com.jalvozo.xunyu.utils.statistics.StatisticsUtil
import com.orhanobut.logger.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

class AppChannelHandler(messenger: BinaryMessenger) : BaseChannelHandler(messenger) {

    /**
     * Posts retries of showAlert back to the main thread until an activity can host the dialog.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // EventBus holds a reference to the handler from now on, so every instance needs a
        // matching dispose or it keeps receiving events.
        EventBus.getDefault().register(this)
    }

    private fun replyNewVersion(result: MethodChannel.Result){
        result.success(wrapData(UpdateManager.getInstance().hasUpdate()))
    }

    private fun handleGatewayOfflineLog(call: MethodCall, result: MethodChannel.Result){
        @Suppress("UNCHECKED_CAST")
        val data = call.argument<Any>("data") as? Map<String, Any?> ?: return result.success(null)

        // A missing or non-string "url" throws here; onMethodCall catches it and replies with an
        // error instead of null.
        val url = data["url"] as String
        val params = data["params"] as MutableMap<String, Any?>?
        val loggerTags = data["loggerTags"] as MutableMap<String, Any?>?

        StatisticsUtil.logAppServerEvent(url, params, loggerTags, false)
        result.success(null)
    }

    private fun replyIsDebug(result: MethodChannel.Result){
        result.success(wrapData(SystemUtils.isDebuggable()))
    }

    private fun replyBduss(result: MethodChannel.Result){
        result.success(wrapData(UserManager.getInstance().getBduss()))
    }

    private fun replyHeader(result: MethodChannel.Result){
        val header = HttpHeaderUtils.buildUserAgentHeaders()
        result.success(wrapData(header))
    }

    private fun replyLogFilePath(result: MethodChannel.Result){
        result.success(wrapData(LogFileManager.getInstance().getLogFilePath(BaseApplication.appContext)))
    }

    private fun replyIsLogin(result: MethodChannel.Result){
        result.success(wrapData(UserManager.getInstance().isLoggedIn()))
    }

    private fun replyPackageInfo(result: MethodChannel.Result){
        val context = BaseApplication.appContext
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        var version = packageInfo.versionName
        // When an update is available the version gets a leading dot, for example "1.2.0" becomes
        // ".1.2.0".
        if (UpdateManager.getInstance().hasUpdate()) {
            version = "." + version
        }
        result.success(wrapData(mapOf(Pair("version", version))))
    }

    private fun replyPassUserInfo(result: MethodChannel.Result){
        val session = SapiAccountManager.getInstance().getSession()
        result.success(
            wrapData(
                mapOf(
                    Pair("displayname", session.displayname),
                    Pair("avatar", session.portrait)
                )
            )
        )
    }

    private fun replyUserAgent(result: MethodChannel.Result){
        val userAgent = UserAgentUtils.getUserAgent()
        result.success(
            wrapData(userAgent)
        )
    }

    private fun handleLogOut(result: MethodChannel.Result){
        UserManager.getInstance().showLogoutDialog()
        result.success(null)
    }

    private fun handleOpenNotification(result: MethodChannel.Result){
        PushManager.getInstance().openAppSettings(BaseApplication.appContext)
        result.success(null)
    }

    /**
     * The Flutter result stays pending until the user taps a button: cancel replies {"data":
     * {"action": 1}} and confirm replies {"data": {"action": 2}}. While there is no live activity,
     * the call re-posts itself every 200 ms and reads the arguments again each time.
     */
    private fun showAlert(call: MethodCall, result: MethodChannel.Result) {
        val message = call.argument<String>("message")
        val title = call.argument<String>("title")
        val confirm = call.argument<String>("confirm")
        val cancel = call.argument<String>("cancel")
        val activity = ActivityLifecycleManager.getInstance().getLastActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            mainHandler.postDelayed({showAlert(call, result)}, 200)
        } else {
            val builder = CommonDialog.Builder(activity)
            // An empty title is passed as null, the same as a missing one.
            builder.setTitle(if (title.isNullOrEmpty()) null else title)
            builder.setContent(message, Gravity.CENTER)
            builder.setCancelButton(cancel) {
                result.success(wrapData(mapOf(Pair("action", 1))))
            }
            builder.setConfirmButton(confirm) {
                result.success(wrapData(mapOf(Pair("action", 2))))
            }
            builder.show()
        }
    }

    /**
     * Wraps any value, including null, under the single key "data", for example true becomes
     * {"data": true}.
     */
    fun <T> wrapData(o: T?) : Map<String, T?>{
        return mapOf(Pair("data", o))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // For "getNewVersion" the reply is sent 800 ms later from a main-thread post, so an
            // exception there is not caught by this try block.
            when (call.method) {
                "getPackageInfo" -> replyPackageInfo(result)
                "getPassUserInfo" -> replyPassUserInfo(result)
                "getHeader" -> replyHeader(result)
                "getUserAgent" -> replyUserAgent(result)
                "getLogFilePath" -> replyLogFilePath(result)
                "isDebug" -> replyIsDebug(result)
                "getNewVersion" -> Handler(Looper.getMainLooper()).postDelayed({ replyNewVersion(result) }, 800)
                "checkUpdate" -> {
                    // The last activity may be null here, and "click" may be absent. The reply is
                    // sent at once, without waiting for the update prompt.
                    UpdateManager.getInstance().promptUpdate(ActivityLifecycleManager.getInstance().getLastActivity(), call.argument<Boolean>("click"))
                    result.success(null)
                }
                "openNotification" -> handleOpenNotification(result)
                "gatewayOfflineLog" -> handleGatewayOfflineLog(call, result)
                "getBduss" -> replyBduss(result)
                "showAlert" -> showAlert(call, result)
                "isLogin" -> replyIsLogin(result)
                "logOut" -> handleLogOut(result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Logger.e("AppChannel onMethodCall error:: ${call.method}")
            // The exception message becomes the error message; the error has no details object.
            result.error("AppChannel", e.message, null)
        }
    }

    override fun dispose() {
        super.dispose()
        // The registration check means a second dispose call does nothing.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The base class calls this while it is being constructed, before this class's fields exist,
     * so it must return a constant. Flutter must use the same name to reach this handler.
     */
    override fun getChannelName(): String {
        return "com.baidu.FlutterDataChannel"
    }

    /**
     * MAIN delivery keeps invokeMethod on the platform thread, where Flutter channel calls must
     * run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        invokeMethod("login", wrapData(UserManager.getInstance().getBduss()))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(event: LogoutEvent) {
        invokeMethod("logout")
    }
}
