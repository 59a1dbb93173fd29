/*
 * Hosts a BridgeWebView inside a Flutter platform view. The constructor inflates the layout, opens
 * a method channel named after the view id, sets the user agent and registers the JavaScript
 * handler names, and then loads the URL. A loading overlay stays visible from page start until the
 * page finishes or fails. Flutter's "pageShow" call makes the page receive a "refreshUI" message.
 * JavaScript calls arrive in handle(), which drops them unless UserManager.isAppPage accepts the
 * current URL, and otherwise routes them by handler name. dispose clears the channel handler and
 * destroys the web view.
 */
package com.jalvozo.xunyu.flutter.plugins.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.account.UserManager;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.NotchUtils;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.webview.BridgeWebView;
import com.jalvozo.xunyu.webview.ChromeClientListener;
import com.jalvozo.xunyu.webview.MessageHandler;
import com.jalvozo.xunyu.webview.ResponseCallback;
import com.jalvozo.xunyu.webview.core.helper.UserInfoHelper;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.idlefish.flutterboost.FlutterBoost;

import com.orhanobut.logger.Logger;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeWebView implements PlatformView, MessageHandler {
    /**
     * Inflated layout holding both the web view and the loading overlay; getView hands it to
     * Flutter.
     */
    protected View rootView;

    /**
     * Made visible in onPageStarted and hidden in onPageFinished or onReceivedError.
     */
    protected View loadingView;

    protected BridgeWebView webView;

    protected MethodChannel methodChannel;

    private UserInfoHelper userInfoHelper;

    private String tag = "NativeWebview";

    /**
     * Returns the application context, not the context passed to the constructor; it is used for
     * the toast and the version name.
     */
    private Context getContext() {
        return BaseApplication.Companion.getAppContext();
    }

    public NativeWebView(Context context, int id, String url) {

        // The view id is appended so each platform view gets its own channel, for example id 3
        // gives "com.jalvozo.flutter_webview_channel_3". The FlutterBoost engine must already
        // exist at this point.
        methodChannel =
            new MethodChannel(
                FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger(),
                "com.jalvozo.flutter_webview_channel_" + id);

        rootView = LayoutInflater.from(context).inflate(R.layout.home_page_layout, null);

        webView = rootView.findViewById(R.id.webView);
        loadingView = rootView.findViewById(R.id.webView_bg);
        // Setting black and then alpha 0 on the background drawable leaves the web view
        // transparent while content loads.
        webView.setBackgroundColor(Color.parseColor("#000000"));
        webView.getBackground().setAlpha(0);

        // Runs before loadPage so that the first request already carries the custom user agent and
        // the handlers are in place.
        setupWebView();

        webView.loadPage(url);

        userInfoHelper = new UserInfoHelper();

        setupChromeClient();


        // Only "pageShow" does any work; other method names are silently ignored. An exception
        // thrown while handling is reported back through result.error with code "AppChannel".
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                try {
                    switch (call.method) {
                        case "pageShow":
                            refreshUI();
                        break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Logger.e("webviewChannel onMethodCall error:: " + call.method);
                    result.error("AppChannel", e.getMessage(), null);
                }
            }
        });


        webView.setWebViewClientListener(new BridgeWebView.PageListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public BridgeWebView.LoadingWebStatus shouldOverrideUrl(WebView web, String url) {
                // Returns STATUS_UNKNOW for every URL, so BridgeWebView decides how to handle
                // navigation.
                return BridgeWebView.LoadingWebStatus.STATUS_UNKNOW;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The msg argument is ignored; the height is computed from the cutout of the most recent
     * activity tracked by ActivityLifecycleManager.
     */
    private void handleGetNotchHeight(String msg, ResponseCallback callback) {
        Integer notchHeight = NotchUtils.getCutoutHeight(ActivityLifecycleManager.getInstance().getLastActivity());
        Log.d(tag, "handleGetNotchScreenHeight:" + notchHeight);
        callback.onResponse(notchHeight);
    }

    /**
     * Returns early when there is no callback to answer. The helper's map is sent to JavaScript as
     * a JSON string, and any failure is only logged.
     */
    private void handleGetUserInfo(ResponseCallback callback) {
        if (callback == null) {
            return;
        }

        try {
            Activity activity = ActivityLifecycleManager.getInstance().getLastActivity();
            Map<String, String> params = userInfoHelper.getUserInfo(activity);
            JSONObject jsonObject = new JSONObject(params);
            callback.onResponse(jsonObject.toString());
        } catch (Exception exception) {
            Log.e("WebViewUserInfoHelper", "e=" + exception.toString());
        }
    }

    /**
     * Expects JSON such as {"toastMessage":"hi"}. A missing or empty toastMessage shows nothing,
     * and invalid JSON is only logged.
     */
    private void handleNativeToast(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String toastMessage = jsonObject.optString("toastMessage");
            if (!TextUtils.isEmpty(toastMessage)) {
                SystemUtils.showToast(getContext(), toastMessage);
            }
        } catch (JSONException e) {
            Logger.e(e, "get exception here");
        }
    }

    private void handleOpenWebView(String msg) {
        // Calls that arrive too quickly after the previous one are dropped, as judged by
        // SystemUtils.isFastDoubleClick.
        if (SystemUtils.isFastDoubleClick()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // A payload without a "url" key opens nothing. The type defaults to 0 and the id to an
            // empty string, so {"url":"u","type":1} leads to openCommonWebPage("u", 1, "").
            if (!jsonObject.has("url")) {
                return;
            }
            String url = jsonObject.optString("url");
            int type = jsonObject.optInt("type", 0);
            String id = jsonObject.optString("id");

            openCommonWebPage(url, type, id);
        } catch (Exception e) {

        }
    }

    private void refreshUI() {
        // Sends a "refreshUI" message to the page with no data and no response callback.
        webView.sendMessage("refreshUI", null, null);
    }

    private void setupWebView() {
        // Appends the app marker, the app version name and a fixed sdk version to the default user
        // agent; the same string is also stored in UserManager.
        String userAgent = webView.getSettings().getUserAgentString() + " FromApp/xunyuApp xunyuapp/" + AppInfoUtils.getVersionName(getContext()) + " sdk/" + "0.7.0";
        webView.getSettings().setUserAgentString(userAgent);
        // These four names must match exactly, spelling included, the branches in handle(), or
        // calls will be received but ignored.
        webView.registerHandler("openWebView", this);
        webView.registerHandler("getUserInfo", this);
        webView.registerHandler("nativeToast", this);
        webView.registerHandler("getNotchScreenHeigth", this);

        UserManager.getInstance().setUserAgent(userAgent);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void dispose() {
        // The handler is cleared first so that no Flutter call reaches the view after it has been
        // destroyed.
        methodChannel.setMethodCallHandler(null);
        webView.destroy();
    }

    /**
     * Overridable hook; the default listener ignores received page titles.
     */
    protected void setupChromeClient() {
        webView.setWebChromeClientListener(new ChromeClientListener() {
            @Override
            public void onReceivedTitle(WebView web, String title) {

            }
        });
    }

    /**
     * Opens "/core/CommonWebActivity" through ARouter. The URL, type and id travel as bundle
     * extras, and audio_type is always 0.
     */
    protected void openCommonWebPage(String url, int type, String macId) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", url);
        bundle.putInt("webview_type", type);
        bundle.putInt("audio_type", 0);
        bundle.putString("webview_open_id", macId);
        Postcard request = ARouter.getInstance().build("/core/CommonWebActivity");
        request.with(bundle);
        request.navigation();
    }

    @Override
    public void handle(String handlerName, Object data, ResponseCallback callback) {
        // data must be non-null, because toString is called before the try block.
        String msg = data.toString();
        Log.d(tag, "on Js call:handlerName: " + handlerName + ",msg:" + msg);
        // Calls are dropped, with no response, unless the web view's current URL passes
        // UserManager.isAppPage.
        if (!UserManager.isAppPage(webView.getUrl())) {
            return;
        }
        // Unknown handler names fall through silently, and any exception from a handler is
        // swallowed.
        try {
            if ("openWebView".equals(handlerName)) {
                handleOpenWebView(msg);
            } else if ("getUserInfo".equals(handlerName)) {
                handleGetUserInfo(callback);
            } else if ("nativeToast".equals(handlerName)) {
                handleNativeToast(msg);
            } else if ("getNotchScreenHeigth".equals(handlerName)) {
                handleGetNotchHeight(msg, callback);
            }
        } catch (Exception e) {

        }
    }
}
