/*
 * Top-level routing helpers, exposed to Java as FlutterRouter, that decide where a page name or
 * URL goes. xunyuapp URLs with authority open_flutter_page open FlutterBoost pages named by their
 * page query parameter. open_local_page URLs go through openUrl, which tries the account center,
 * then a fixed URL-to-route table sent through ARouter, then SchemeDispatcher. Other xunyuapp
 * authorities go straight to SchemeDispatcher. Web links open the common web activity, and
 * openMainActivity starts the Root page on the cached engine.
 */
@file:JvmName("FlutterRouter")
package com.jalvozo.xunyu.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.jalvozo.xunyu.BaseApplication
import com.jalvozo.xunyu.MainActivity
import com.jalvozo.xunyu.account.UserManager
import com.jalvozo.xunyu.push.PushMsg
import com.jalvozo.xunyu.scheme.SchemeDispatcher
import io.flutter.embedding.android.FlutterActivityLaunchConfigs

// Flutter 路由器

private val nativePageNames = listOf(
        "ParentSettings", "DuerCommunityDetail", "DuerCommunityHome", "DuerCommunityHomeNew", "DuerCommunityMine",
        "DuerCommunityPublish", "DuerCommunityTopic", "SpeakerSettingsMain",
        "VolumeSettingWidget", "BluetoothSettingWidget",
        "HiChatConversationList", "HiChatConversation",
        "AddDeviceMainPage", "SearchDeviceMainPage", "DeviceListMainPage", "HiChatWatchMain",
        "OobeCommonPage", "HomeBroadcastPage",
        "DictPenStudyReportPage", "HttpProxyPage")

// 自定义URL地址与本地路由对应表
private val urlRouteMap = mapOf<String, String>(
    Pair("xunyuapp://open_link?link=https://www.baidu.com", "")
)

fun getNativePageNames(): List<String> {
    return nativePageNames
}

/**
 * Null gives false; a URL counts if it contains the open_link marker anywhere or begins with http,
 * which includes https.
 */
fun isHttpUrl(url: String?): Boolean {
    if (url == null) {
        return false
    }
    return url.contains("xunyuapp://open_link") || url.startsWith("http") || url.startsWith("https")
}

fun buildPageUrl(page: String): String = Uri.Builder().scheme("xunyuapp")
    .authority("open_flutter_page")
    .appendQueryParameter("page", page)
    .toString()

/**
 * Called first on the Flutter route so the module is set up lazily; the safe call skips init when
 * getInstance gives null.
 */
fun initFlutterModule() {
    if (!FlutterModule.isInitialized) {
        FlutterModule.getInstance()?.init(BaseApplication.appContext)
    }
}

fun openFlutterPage(url: String, params: Map<String, Any>?) {
    initFlutterModule()
    val uri = Uri.parse(url)
    // A URL without a page parameter returns without opening anything.
    val page = uri?.getQueryParameter("page") ?: return
    // The params are copied into a new HashMap, the type FlutterBoost.open takes.
    FlutterBoost.instance().open(page, params?.toHashMap())
}

/**
 * Returns whether the URL was handled. The account-center and route-table branches always report
 * true, and the last branch reports what SchemeDispatcher returns.
 */
fun openUrl(context: Context, url: String, params: Map<String, Any>? = null, requestCode: Int = 0): Boolean {
    var invoked = true
    // Any URL containing passCenter goes to the account center; params and requestCode are not
    // used on this branch.
    if (url.contains("passCenter")) {
        // 打开个人帐号中心页面handle
        UserManager.getInstance().loadAccountCenter()
    } else if (urlRouteMap.containsKey(url)) {
        // 自行处理url对应路由
        val path = urlRouteMap[url]
        // Null params give a null Bundle.
        val postcard = ARouter.getInstance().build(path).with(params.toBundle())
        // Only an Activity can get a result back for requestCode, so any other context navigates
        // without one.
        if (context is Activity) {
            postcard.navigation(context, requestCode)
        } else {
            postcard.navigation()
        }
        // The URL is also dispatched after the ARouter navigation, and its return value does not
        // change invoked.
        SchemeDispatcher.getInstance().dispatchWithParams(url, params)
    } else {
        // 将url派发到本地业务模块去处理
        invoked = SchemeDispatcher.getInstance().dispatchWithParams(url, params)
    }
    return invoked
}

fun dispatchUrl(context: Context, url: String, params: Map<String, Any>? = null, requestCode: Int = 0) {
    val uri = Uri.parse(url)
    // URLs with any other scheme, including http and https, are dropped without any action.
    if (uri.scheme != "xunyuapp") {
        return
    }
    when (uri.authority) {
        "open_flutter_page" -> {
            openFlutterPage(url, params)
            return
        }
        "open_local_page" -> {
            openUrl(context, url, params)
            return
        }
    }
    // Other xunyuapp authorities reach SchemeDispatcher without the params.
    SchemeDispatcher.getInstance().dispatch(url)
}

/**
 * 打开主页面
 */
fun openMainPage() {
    openMainActivity(null)
}

/**
 * 打开主页面
 */
fun openMainActivity(bundle: Bundle?) {
    // 打开HomePage
    val builder = FlutterBoostActivity.CachedEngineIntentBuilder(MainActivity::class.java)
    builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
    // Keeps the cached engine alive after MainActivity closes.
    builder.destroyEngineWithActivity(false)
    builder.url("Root")

    val context = BaseApplication.appContext
    val intent = builder.build(context)
    // Started from the application context, so it needs a new task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A bundle carrying a PushMsg under msg is passed as pushBundle, any other non-null bundle as
    // deepLinkBundle, and null adds no extra.
    if (bundle?.getParcelable<PushMsg>("msg") != null) {
        intent.putExtra("pushBundle", bundle)
    } else if (bundle != null) {
        intent.putExtra("deepLinkBundle", bundle)
    }
    ContextCompat.startActivity(context, intent, null)
}

fun openLink(url: String) {
    // Strings beginning with http, including https, open the web activity; anything else, such as
    // a xunyuapp open_link URL, goes to SchemeDispatcher.
    if (url.startsWith("http") || url.startsWith("https")) {
        val bundle = Bundle()
        bundle.putString("web_url", url)
        bundle.putInt("webview_type", 1)
        val postcard = ARouter.getInstance().build("/core/CommonWebActivity")
        // navigation() is called without an Activity, so the new-task flag is set.
        postcard.withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        postcard.with(bundle)
        postcard.navigation()
    } else {
        SchemeDispatcher.getInstance().dispatch(url)
    }
}

/**
 * Converts a map to a Bundle by value type; a null map gives null, and values of types not listed
 * are left out.
 */
private fun Map<String, Any>?.toBundle(): Bundle? {
    if (this == null) {
        return null
    }
    val bundle = Bundle()
    forEach {
        // A List that is not an ArrayList or a Map that is not a HashMap becomes a null entry
        // under its key, because the safe cast fails.
        when (val value = it.value) {
            is Int -> {
                bundle.putInt(it.key, value)
                // The putLong uses the same key, so it replaces the Int and the entry is read back
                // as a Long; for example, 3 is stored as 3L.
                bundle.putLong(it.key, value.toLong())
            }
            is Short -> bundle.putShort(it.key, value)
            is Long -> bundle.putLong(it.key, value)
            is Float -> bundle.putFloat(it.key, value)
            is Double -> bundle.putDouble(it.key, value)
            is Boolean -> bundle.putBoolean(it.key, value)
            is Char -> bundle.putChar(it.key, value)
            is Byte -> bundle.putByte(it.key, value)
            is String -> bundle.putString(it.key, value)
            is IntArray -> bundle.putIntArray(it.key, value)
            is ShortArray -> bundle.putShortArray(it.key, value)
            is LongArray -> bundle.putLongArray(it.key, value)
            is FloatArray -> bundle.putFloatArray(it.key, value)
            is DoubleArray -> bundle.putDoubleArray(it.key, value)
            is BooleanArray -> bundle.putBooleanArray(it.key, value)
            is CharArray -> bundle.putCharArray(it.key, value)
            is ByteArray -> bundle.putByteArray(it.key, value)
            is List<*> -> bundle.putSerializable(it.key, value as? ArrayList<*>)
            is Map<*, *> -> bundle.putSerializable(it.key, value as? HashMap<*, *>)
            else -> {}
        }
    }
    return bundle
}

/**
 * Copies each entry into a fresh HashMap for FlutterBoost.open, leaving the caller's map
 * untouched.
 */
private fun Map<String, Any>.toHashMap(): HashMap<String, Any> {
    val map = HashMap<String, Any>()
    forEach {
        if (it.value != null) {
            map[it.key] = it.value
        }
    }
    return map
}
