/*
 * Receives FlutterBoost's navigation requests and turns them into Android launches. Flutter routes
 * open a FlutterBoostActivity subclass on the cached engine, carrying the page name, unique id and
 * params, with optional enter and exit animations read from FlutterPageAnim keys in the params.
 * Native routes send web links to openLink and other names to openUrl, and fall back to the
 * Flutter-page opener when no native handler takes them.
 */
package com.jalvozo.xunyu.flutter

import android.content.Intent
import android.text.TextUtils
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostDelegate
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.jalvozo.xunyu.BaseApplication
import com.orhanobut.logger.Logger
import io.flutter.embedding.android.FlutterActivityLaunchConfigs

/**
 * Flutter页面导航导航器
 */
class FlutterPageNavigator : FlutterBoostDelegate {

    override fun pushFlutterRoute(options: FlutterBoostRouteOptions?) {
        val pageName = options?.pageName()
        val params = options?.arguments()
        val source = options?.uniqueId()

        if (pageName != null) {
            // Arguments that are not a HashMap arrive as null, so the page opens without params.
            openFlutterPage(pageName, source, params as? HashMap<String, Any>)
        } else {
            Logger.e("pageName is null")
        }
    }

    fun openFlutterPage(page: String, source: String?, params: HashMap<String, Any>?) {
        // the "present" flag is read but not applied
        params?.get("present")?.apply {
            val presentFlag = TextUtils.equals("true", this.toString())
        }
        val builder = FlutterBoostActivity.CachedEngineIntentBuilder(SplashFlutterActivity::class.java)
        builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
        // The engine is shared with other pages, so closing this activity must leave it running.
        builder.destroyEngineWithActivity(false)
        builder.url(page)
        if (source != null) {
            builder.uniqueId(source)
        }
        if (params != null) {
            builder.urlParams(params)
        }
        val context = BaseApplication.appContext

        val intent = builder.build(context)
        // Needed because the launch uses the application context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        var activityOptionsCompat: ActivityOptionsCompat? = null
        if (params != null) {
            // set enter anim
            activityOptionsCompat = FlutterPageAnim.tryCreateActivityOptionsCompat(context, params[FlutterPageAnim.PAGE_ANIM] as? String)
            // set exit anim
            params[FlutterPageAnim.EXIT_PAGE_ANIM]?.toString()?.let {
                // An empty exit-animation value is not put on the intent.
                if (it.isNotEmpty()) {
                    intent.putExtra(FlutterPageAnim.EXIT_PAGE_ANIM, it)
                }
            }
        }
        // Without params, activityOptionsCompat stays null and the default transition is used.
        ContextCompat.startActivity(context, intent, activityOptionsCompat?.toBundle())
    }

    override fun pushNativeRoute(options: FlutterBoostRouteOptions?) {
        val pageName = options?.pageName()
        val params = options?.arguments()
        val currentActivity = FlutterBoost.instance().currentActivity()

        if (pageName != null) {
            if (isHttpUrl(pageName)) {
                openLink(pageName)
            } else {
                if (!openUrl(currentActivity, pageName, params as? HashMap<String, Any>)) {
                    Logger.e("native page($pageName) not found")
                    // The qualified name selects the top-level openFlutterPage in FlutterRouter,
                    // not this class's method; it reads the page from a page query parameter, as
                    // in a URL built by buildPageUrl.
                    com.jalvozo.xunyu.flutter.openFlutterPage(pageName, params as? HashMap<String, Any>)
                }
            }
        } else {
            Logger.e("pageName is null")
        }
    }
}
