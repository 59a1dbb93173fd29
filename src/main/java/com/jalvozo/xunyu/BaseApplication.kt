/*
 * Configures process-wide services at Android application start: Flutter, logging, routing, the
 * HTTP client and activity and process lifecycle observers. The account SDK, statistics and crash
 * reporting are set up only once the stored user-protocol preference is true. attachBaseContext
 * stores the instance in the companion's appContext, which onCreate and every later helper read,
 * so it must run first. onCreate builds an OnCreateProxy whose initialize gates that SDK setup on
 * the stored flag, and the account logout callback resets the flag and routes back to the login
 * protocol screen. Companion helpers forward to private instance methods so the proxy and crash
 * listener can reach them.
 */
package com.jalvozo.xunyu

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Debug
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter

import com.baidu.android.captain.Captain
import com.baidu.android.common.util.DeviceId
import com.baidu.crabsdk.CrabSDK
import com.baidu.crabsdk.OnAnrCrashListener
import com.baidu.mobstat.StatService
import com.baidu.sapi2.SapiAccount
import com.baidu.sapi2.SapiAccountManager
import com.baidu.sapi2.SapiConfiguration
import com.baidu.sapi2.callback.GlobalCallback
import com.baidu.sapi2.callback.TidConvertSidCallback
import com.jalvozo.xunyu.account.UserManager
import com.jalvozo.xunyu.event.LogoutEvent
import com.jalvozo.xunyu.flutter.FlutterModule
import com.jalvozo.xunyu.http.CookieRequestBuilder
import com.jalvozo.xunyu.http.HttpClient
import com.jalvozo.xunyu.http.LoginCookieJar
import com.jalvozo.xunyu.network.interceptor.BdussCheckInterceptor
import com.jalvozo.xunyu.network.interceptor.HttpLogger
import com.jalvozo.xunyu.utils.AppInfoUtils
import com.jalvozo.xunyu.utils.PreferenceUtils
import com.jalvozo.xunyu.utils.SystemUtils
import com.jalvozo.xunyu.utils.logging.LogManager
import com.jalvozo.xunyu.webview.CommonWebActivity
import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

/**
 * Base application: sets up routing, logging, the account SDK, statistics and crash reporting.
 */
abstract class BaseApplication : Application(), ViewModelStoreOwner {
    /**
     * Supplied by each subclass and exposed process-wide through the companion's appName.
     */
    protected abstract val productName: String

    val tag: String = "BaseApplication"


    companion object {
        val appId: String
            get() = "xunyuapp"

        val appName: String
            get() {
                // Casts the stored context back to this class, so it only works once
                // attachBaseContext has run and appContext holds the application itself.
                return (BaseApplication.appContext as BaseApplication).productName
            }

        /**
         * Set in attachBaseContext; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context

        lateinit var mFlutterModule: FlutterModule
        /**
         * Kept here so initialize can be called again later; it re-reads the agreement preference
         * on each call.
         */
        lateinit var onCreateProxy: OnCreateProxy

        /**
         * Bridges the crash listener to the private heap dump method.
         */
        private fun handleCrash(app: BaseApplication, thread: Thread, error: Throwable) {
            app.dumpHprof(thread, error)
        }

        private fun initStatService(app: BaseApplication) {
            app.setupStatService()
        }

        private fun initCrabSdk(app: BaseApplication) {
            app.setupCrabSdk()
        }
    }

    private fun dumpHprof(thread: Thread, error: Throwable) {
        // Compares the exact class, so only a plain RuntimeException gets a dump; subclasses such
        // as IllegalStateException return here.
        if (error.javaClass != java.lang.RuntimeException::class.java) {
            return
        }
        // Dumps go into a bdhprof folder on external storage, which is created on first use.
        val file = File(Environment.getExternalStorageDirectory().path, "bdhprof")
        if (!file.exists()) {
            file.mkdir()
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault())
        val date = Date(System.currentTimeMillis())
        // The name comes from the pattern above plus .hprof, so crashes in different seconds get
        // separate files.
        val name = sdf.format(date) + ".hprof"


        val result = File(file, name)
        try {
            // A failed write is only printed, and crash handling carries on.
            Debug.dumpHprofData(result.absolutePath)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    private fun initARouter() {
        if (SystemUtils.isDebuggable()) {
            // extra router debugging in debuggable builds
            ARouter.openLog()
            ARouter.openDebug()
        }
        // No route tables are generated: ARouter's own group and the app's paths are registered here.
        LogisticsCenter.addRouteGroupDynamic("arouter", com.alibaba.android.arouter.routes.`ARouter$$Group$$arouter`())
        ARouter.init(this)
        for ((path, cls) in mapOf("/app/MainActivity" to MainActivity::class.java, "/app/LoginProtocolActivity" to LoginProtocolActivity::class.java, "/core/CommonWebActivity" to CommonWebActivity::class.java)) {
            // Each entry becomes an activity route whose group is the first path segment:
            // "/app/MainActivity".split("/") gives ["", "app", "MainActivity"], so index 1 is app,
            // and likewise core for the web activity.
            ARouter.getInstance().addRouteGroup { it[path] = RouteMeta.build(RouteType.ACTIVITY, cls, path, path.split("/")[1], null, -1, Int.MIN_VALUE) }
        }

        Log.d(tag, "ARouter.init end")
    }


    private fun setupCrabSdk() {
        // Reports are tagged with the app channel and with the device CUID as the user id;
        // screenshots and debug mode follow the debuggable flag.
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        CrabSDK.setChannel(AppInfoUtils.getChannel(this));
        CrabSDK.setUid(DeviceId.getCUID(appContext));
        CrabSDK.setCollectScreenshot(SystemUtils.isDebuggable());
        CrabSDK.setDebugMode(SystemUtils.isDebuggable());
        CrabSDK.setSendPrivacyInformation(true);
        CrabSDK.setUploadCrashOnlyWifi(false);
        // Allows at most one upload per day of the same crash.
        CrabSDK.setUploadLimitOfSameCrashInOneday(1);
        CrabSDK.setUploadLimitOfCrashInOneday(-1);
        CrabSDK.setUploadLimitOfAnrInOneday(-1);
        val filters = ArrayList<String>();
        filters.add("libc.so");
        // Enables native crash handling with libc.so as the only entry in the system filter list.
        CrabSDK.openNativeCrashHandlerWithSysFilter(filters);

        // The listener is set only in debuggable builds, so heap dumps happen only there; the ANR
        // and native crash hooks do nothing.
        if (SystemUtils.isDebuggable()) {
            CrabSDK.setOnAnrCrashListener(object : OnAnrCrashListener {
                override fun onCrashStarted(thread: Thread, error: Throwable) {
                    handleCrash(this@BaseApplication, thread, error)
                }

                override fun onAnrStarted(anrContent: Map<String, Any>) {}

                override fun onNativeCrashStarted(crashlog: String) {}
            })
        }

    }

    private fun setDebugLogging(enable: Boolean) {
        // onCreate passes the debuggable flag, so verbose logging follows the build type.
        LogManager.getInstance().init(enable)
    }
    private fun setupStatService() {
        StatService.setDebugOn(SystemUtils.isDebuggable())
        StatService.setAuthorizedState(BaseApplication.appContext, true)
        try {

            // autoTrace is looked up reflectively; failures are ignored
            val cl = Class.forName("com.baidu.mobstat.StatService")
            // Looked up as a method taking a Context and invoked with a null receiver, which makes
            // it a static call.
            val m = cl.getMethod("autoTrace", Context::class.java)
            m.invoke(null, BaseApplication.appContext)
        } catch (e: Exception) {
        }

        // Reached even when the reflective call fails, so the channel and the CUID-based user id
        // are still set.
        StatService.setAppChannel(BaseApplication.appContext, AppInfoUtils.getChannel(BaseApplication.appContext), true)
        val cuid = DeviceId.getCUID(BaseApplication.appContext)
        StatService.setUserId(BaseApplication.appContext, cuid)
    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        BaseApplication.appContext = this
    }

    fun initSapiAccount() {
        val builder = SapiConfiguration.Builder(this)
                .setProductLineInfo("YOUR_TPL", "YOUR_APP_ID", "YOUR_APP_SIGN_KEY")
                .customActionBar(true)
                .debug(true)
        val sapiConfiguration = builder.build()
        // The SDK is initialised before the agreement check, so the protocol flag is changed on a
        // configuration already handed to the manager.
        SapiAccountManager.getInstance().init(sapiConfiguration)
        // This is the same key that OnCreateProxy checks and that logout resets to false.
        val isAgree = PreferenceUtils.getPreference(appContext, "key_user_protocol_agreed", false)
        if (!isAgree) {
            // 默认情况下不同意
            sapiConfiguration.setAgreeDangerousProtocol(false)
        }
        Log.d(tag, "initSapiAccountManager SapiConfiguration")
    }


    /**
     * Registers the account SDK callbacks.
     */
    fun registerSapiCallbacks() {
        // The global callback reacts to login changes, to logouts and to the SDK asking to be
        // initialised again.
        SapiAccountManager.setGlobalCallback(object : GlobalCallback() {
            override fun onLoginStatusChange() {
                Log.e(tag, "login status change")
                if (SapiAccountManager.getInstance().isLogin) {
                    val session = SapiAccountManager.getInstance().session
                    // Shown only while a session is logged in, and names its user.
                    Toast.makeText(applicationContext, "帐号已切换" + session.username, Toast.LENGTH_LONG).show()
                    Log.e(tag, "login status change bduss" + SapiAccountManager.getInstance().session.username)
                }
            }

            override fun onLogoutSuccess(account: SapiAccount?) {
                super.onLogoutSuccess(account)
                // On logout: clear open activities, revoke the stored agreement so the SDK setup
                // is gated again on the next start, notify subscribers, then open the login
                // protocol route.
                ActivityLifecycleManager.getInstance().clearStack()
                PreferenceUtils.putPreference(applicationContext, "key_user_protocol_agreed", false)
                EventBus.getDefault().post(LogoutEvent())
                ARouter.getInstance().build("/app/LoginProtocolActivity").navigation()
                Log.d(tag, "logout out success")
            }

            override fun onNeedInitPassSdk() {
                // Rebuilds the configuration the same way as the first initialisation, including
                // the agreement check.
                initSapiAccount()
            }
        })

        SapiAccountManager.registerCheckUrlIsAvailableListener(object : SapiAccountManager.CheckUrlIsAvailableListener {
            override fun onCheckUrlIsAvailable(url: String?): Boolean {
                return true
            }

            override fun handleWebPageUrl(url: String) {
                // The activity is started from the application context, so FLAG_ACTIVITY_NEW_TASK
                // is needed to launch it.
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                Toast.makeText(applicationContext, "留在APP内操作，url = " + url, Toast.LENGTH_LONG).show()
                Log.d(tag, "product line handle the url, so user can continue to browse page in app")

            }
        })

        SapiAccountManager.setTidConvertSidCallback(object: TidConvertSidCallback {
            override fun tidConvertSid(tids: Array<out String>?): String {
                Log.d(tag, "current thread = " + Thread.currentThread().name)

                return Arrays.toString(tids) + "test"
            }
        })
    }

    override fun onCreate() {
        super.onCreate()
        mFlutterModule = FlutterModule()
        mFlutterModule.init(applicationContext)
        Log.e(tag, "BaseApplication fluttermodule  create")
        // The debug flag is set before the calls below that read isDebuggable.
        SystemUtils.initDebugFlag(BaseApplication.appContext)
        setDebugLogging(SystemUtils.isDebuggable())
        Captain.init(this)
        // While the agreement flag is false, the account, statistics and crash SDKs stay
        // uninitialised until initialize runs again.
        onCreateProxy = OnCreateProxy().apply { initialize() }

        initARouter()

        UserManager.getInstance().setContext(applicationContext)
        // 在ActivityLifecycleManager中对acitvity的状态进行监控
        registerActivityLifecycleCallbacks(ActivityLifecycleManager.getInstance()) // 初始化Http 通用配置
        val cookieJar = LoginCookieJar()
        // The request builder and the client share one cookie jar, so both work from the same
        // login cookies.
        val requestBuilder = CookieRequestBuilder(cookieJar)
        val httpConfigure = HttpClient.getInstance()
        httpConfigure.configureDefaults()
        httpConfigure.setCookieJar(cookieJar)
        httpConfigure.enableLogging(HttpLogger())
        httpConfigure.addInterceptor(BdussCheckInterceptor())
        httpConfigure.setRequestBuilder(requestBuilder)
        // Called last, after the jar, logger, interceptor and request builder are set.
        httpConfigure.build()

        // register app background/foreground listener
        ProcessLifecycleOwner.get().getLifecycle()
                .addObserver(ProcessLifecycleObserver())

    }


    inner class OnCreateProxy {
        private var initialized = false


        /**
         * Account callbacks are registered before the account SDK is initialised; statistics and
         * crash reporting follow.
         */
        fun initialize() {
            if (initialized) {
                return
            }

            // Defaults to false, so on a fresh install all four setup steps below are skipped.
            val isAgree = PreferenceUtils.getPreference(BaseApplication.appContext, "key_user_protocol_agreed", false)
            if (!isAgree) {
                return
            }

            registerSapiCallbacks()
            initSapiAccount()
            initStatService(this@BaseApplication)
            initCrabSdk(this@BaseApplication)
        }
    }

}
