/*
 * Hosts a bridge-enabled web view page inside a fragment and lets the loaded page drive native
 * features through named bridge calls. onCreateView sets up the user agent, registers every bridge
 * name with the fragment as handler, wires page and download listeners, and then loads the
 * "web_url" argument. Each page call reaches handle, which drops it unless the current URL passes
 * isValidUrl, and handleJsCall then routes it by name to a private handler. Toolbar changes go to
 * the host activity when it implements ToolbarConfig. Results go back to the page through the
 * page's ResponseCallback.
 */
package com.jalvozo.xunyu.webview;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson.JSON;
import com.baidu.pass.view.CommonDialog;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.account.HardCoderHelper;
import com.jalvozo.xunyu.account.UserManager;
import com.jalvozo.xunyu.scheme.SchemeDispatcher;
import com.jalvozo.xunyu.scheme.SchemeUtils;
import com.jalvozo.xunyu.share.ShareCallback;
import com.jalvozo.xunyu.share.ShareProvider;
import com.jalvozo.xunyu.share.ShareProviderImpl;
import com.jalvozo.xunyu.share.ShareResult;
import com.jalvozo.xunyu.utils.ArrayUtils;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.CalendarHelper;
import com.jalvozo.xunyu.utils.NotchUtils;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.utils.VibratorUtil;
import com.jalvozo.xunyu.utils.permission.PermissionUtils;
import com.jalvozo.xunyu.utils.permission.SuperPermissionCallback;
import com.jalvozo.xunyu.webview.core.helper.ImageEncoder;
import com.jalvozo.xunyu.webview.core.helper.UserInfoHelper;
import com.jalvozo.xunyu.webview.core.helper.WebEventRegistry;
import com.jalvozo.xunyu.webview.core.helper.WebHelper;
import com.jalvozo.xunyu.webview.host.ActivityCallback;
import com.jalvozo.xunyu.webview.host.ToolbarConfig;
import com.jalvozo.xunyu.webview.host.model.ShareItem;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own MessageHandler, so every registered bridge name ends up in handle.
 * Subclasses can change the layout, the bridge names, or the page listeners by overriding the
 * protected methods.
 */
public class BaseWebFragment extends Fragment implements MessageHandler {
    /**
     * Set in onAttach only when the host context implements ActivityCallback; otherwise it stays
     * null.
     */
    private ActivityCallback activityCallback;
    /**
     * Must be set before onCreateView runs, because setupWebView reads it only once, while it
     * wires the web view.
     */
    private ChromeClientListener chromeClientListener;
    /**
     * Optional outer listener. setupWebView's own page listener forwards page start, error, finish
     * and URL override events to it.
     */
    private BridgeWebView.PageListener webViewClientListener;
    /**
     * The host activity as ToolbarConfig, or null when the host does not implement it. Every
     * toolbar and audio-type call checks for null first.
     */
    private ToolbarConfig hostCallback;

    /**
     * Found in the inflated layout in onCreateView. Until then it is null, so bridge and message
     * calls must not happen before the view exists.
     */
    protected InterceptBridgeWebView webView;
    /**
     * Read from the "web_url" argument. When it is empty or missing, onCreateView loads nothing.
     */
    protected String webUrl;
    protected WebHelper webHelper;
    protected UserInfoHelper userInfoHelper;

    /**
     * Start of the load timing, taken in onCreateView. The first onPageFinished subtracts it to
     * get the load time it logs.
     */
    protected long pageStartTime;
    /**
     * Value returned by HardCoderHelper.startPerformance. A nonzero value is passed back to
     * stopPerformance when the first page finishes.
     */
    protected int hardwareMode;
    /**
     * Bound to the main looper and handed to ImageEncoder, so its encoding results can be posted
     * back on the UI thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards the timing and stopPerformance block so it runs once for the fragment's whole life.
     * It is never reset, so redirects and reloads do not stop the performance mode twice.
     */
    private boolean pageFinishedHandled = false;

    // 页面开始加载时置为true，加载出错时置为false
    private boolean pageLoaded;


    public BridgeWebView getWebView() {
        return webView;
    }

    /**
     * Empty or null input is ignored. Otherwise the string is first parsed as share button data
     * and then sent to the page through callJs.
     */
    public void setShareInfo(String jsInfo) {
        if (!TextUtils.isEmpty(jsInfo)) {
            handleShareButtons(jsInfo);

            callJs(jsInfo, null, null);
        }
    }

    // 打开本地页面
    protected void handleOpenLocalPage(String msg, ResponseCallback callBack) {
        // webHelper is created in onCreateView after the bridge handlers are registered. A call
        // that arrives before that returns without opening anything.
        if (webHelper == null) {
            return;
        }
        webHelper.openLocalPage(msg, getActivity(), hostCallback);
    }

    /**
     * Delegates to the bridge web view. The message is queued or delivered to the page by name,
     * and the page's reply, if any, arrives on responseCallback.
     */
    public void callJs(@NotNull String jsName, Object data, ResponseCallback responseCallback) {
        webView.sendMessage(jsName, data, responseCallback);
    }

    /**
     * Each name is bound to this fragment. A name only has an effect when handleJsCall also has a
     * branch for it, so a new bridge call needs both a registration here and a branch there.
     */
    protected void registerJsHandlers() {
        handleRegisterHandler("openWebView");
        handleRegisterHandler("openurl");
        handleRegisterHandler("setHeaderRightBtn");
        handleRegisterHandler("setHeaderLeftBtn");
        handleRegisterHandler("setRightShareButton");
        handleRegisterHandler("refreshUI");
        handleRegisterHandler("closeWebView");
        handleRegisterHandler("goBackHome");
        handleRegisterHandler("openLocalPageFromJS");
        handleRegisterHandler("openFeedback");
        handleRegisterHandler("openScheme");
        handleRegisterHandler("getWebviewStack");
        handleRegisterHandler("getUserInfo");
        handleRegisterHandler("nativeToast");
        handleRegisterHandler("nativeShare");
        handleRegisterHandler("designatedChannelShare");
        handleRegisterHandler("showOfflineToast");
        handleRegisterHandler("systemVibrate");
        handleRegisterHandler("imgToBase64");
        handleRegisterHandler("keepScreenOn");
        handleRegisterHandler("getNotchScreenHeigth");
        handleRegisterHandler("iotDeviceUnbind");
        handleRegisterHandler("iotDeviceUpdate");
        handleRegisterHandler("addCalendar");
    }

    /**
     * The same handler instance serves every name; handle tells the calls apart by the jsName
     * argument.
     */
    private void handleRegisterHandler(String jsName) {
        webView.registerHandler(jsName,this);
    }


    //设置ChromeClient监听器
    public void setWebChromeClientListener(ChromeClientListener chromeClientListener) {
        this.chromeClientListener = chromeClientListener;
    }

    /**
     * Must run after webView is assigned and before loadUrl, so the first page's start, error and
     * finish events pass through these listeners.
     */
    protected void setupWebView() {
        // Downloads are not saved in-app. The download URL is handed to whatever external app can
        // view it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Checks the web view's current page URL, not the download URL itself. A download
                // started while no page URL is set is ignored.
                String sUrl = webView.getUrl();
                if (!TextUtils.isEmpty(sUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    // With no app able to open the URL, the exception is logged and the download
                    // is simply dropped.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.t("BaseWebFragment").e(e, "no app opens " + url);
                    }
                }
            }
        });
        // Applied only when a listener was set beforehand; a later setWebChromeClientListener call
        // does not reach the web view.
        if (chromeClientListener != null) {
            webView.setWebChromeClientListener(chromeClientListener);
        }
        webView.setWebViewClientListener(new BridgeWebView.PageListener() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Marks the page as loading; onReceivedError clears it again for real failures.
                pageLoaded = true;
                if (webViewClientListener != null) {
                    webViewClientListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //bridge 加载错误不做处理
                if (failingUrl.contains("https://__bridge_loaded__/")) {
                    return;
                }
                Logger.t("BaseWebFragment").d("onReceivedError " + errorCode + ": " + description);
                pageLoaded = false;
                if (webViewClientListener != null) {
                    webViewClientListener.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public BridgeWebView.LoadingWebStatus shouldOverrideUrl(WebView view, String url) {
                // With no outer listener, every URL reports STATUS_FALSE, which leaves the
                // navigation to the bridge web view's default handling.
                if (webViewClientListener == null) {
                    return BridgeWebView.LoadingWebStatus.STATUS_FALSE;
                }
                return webViewClientListener.shouldOverrideUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.t("BaseWebFragment").d("onPageFinishedLis：" + url);
                // Only the first finished page is timed. For example, with pageStartTime at 1000
                // ms and this callback at 2500 ms, the log shows time:1500.
                if (!pageFinishedHandled) {
                    pageFinishedHandled = true;
                    if (HardCoderHelper.isEnabled()) {
                        long time = System.currentTimeMillis() - pageStartTime;
                        // A zero mode means startPerformance returned nothing to stop, so only the
                        // timing is logged.
                        if (hardwareMode != 0) {
                            HardCoderHelper.stopPerformance(hardwareMode);
                        }
                        Logger.t("BaseWebFragment").d("onPageFinishedLis time:" + time + ", hardcoder open:" + (hardwareMode != 0));
                    }
                }

                //网页加载完毕之后
                if (webViewClientListener != null) {
                    // Forwarded on every finish, unlike the timing block above, which runs once.
                    webViewClientListener.onPageFinished(view, url);
                }

            }
        });
        webView.setWebViewErrorListener(msg -> {
            if (msg != null && msg.contains("https://__bridge_loaded__/")) {

            }
        });

    }

    /**
     * Like the chrome listener, this should be set before onCreateView so page events from the
     * first load are forwarded.
     */
    public void setWebViewClientListener(BridgeWebView.PageListener webViewClientListener) {
        this.webViewClientListener = webViewClientListener;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host may implement either interface, both, or neither; each field is assigned on its
        // own.
        if (context instanceof ToolbarConfig) {
            hostCallback = (ToolbarConfig) context;
        }
        if (context instanceof ActivityCallback) {
            activityCallback = (ActivityCallback) context;
        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Timing starts before inflation, so the logged load time covers view setup as well as the
        // page load.
        pageStartTime = System.currentTimeMillis();
        hardwareMode = HardCoderHelper.startPerformance();

        // Runs before loadUrl, so the account cookie is already in place for the first request.
        UserManager.getInstance().syncBdussToCookie();
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent. The returned root is attached by the fragment manager, not by
        // the inflater.
        View view = inflater.inflate(getLayoutId(), null);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("web_url")) {
            webUrl = arguments.getString("web_url");
        }
        // The layout from getLayoutId must contain a view with id webView of this bridge type, or
        // the calls below fail.
        webView = view.findViewById(R.id.webView);

        // The agent string is built once and stored in UserManager. Later fragments reuse the
        // stored string while it stays set, rather than appending the suffix again.
        if (UserManager.getInstance().getUserAgent() != null) {
            webView.getSettings().setUserAgentString(UserManager.getInstance().getUserAgent());
            Log.d("BaseWebFragment", "UserAgent " + UserManager.getInstance().getUserAgent());
        } else {
            // For example, a default agent "Mozilla/5.0 (...)" becomes "Mozilla/5.0 (...)
            // FromApp/xunyuApp xunyuapp/<versionName> sdk/0.7.0", using the version name from
            // AppInfoUtils.
            String currentUserAgent = webView.getSettings().getUserAgentString() + " FromApp/xunyuApp " + "xunyuapp/" + AppInfoUtils.getVersionName(getContext()) + " sdk/0.7.0";
            webView.getSettings().setUserAgentString(currentUserAgent);
            UserManager.getInstance().setUserAgent(currentUserAgent);
            Log.d("BaseWebFragment", "UserAgent " + currentUserAgent);
        }

        //注册与js交互的回调
        registerJsHandlers();

        // Wires listeners after the handlers are registered and before the helpers exist. Bridge
        // calls made before the helpers below are created would fail on them.
        setupWebView();

        userInfoHelper = new UserInfoHelper();
        webHelper = new WebHelper();

        // Asset caching is turned off and the default cache mode is used only when there is a URL
        // to load.
        if (!TextUtils.isEmpty(webUrl)) {
            webView.setEnableAssetCache(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.loadUrl(webUrl);
        }
        return view;
    }

    /**
     * Override to supply another layout. It must keep the webView id used in onCreateView.
     */
    protected int getLayoutId() {
        return R.layout.common_base_web_layout;
    }

    //刷新页面
    private void refreshUI() {
        // Sent with no data and no reply callback. The page decides what a refresh means.
        webView.sendMessage("refreshUI", null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after creation, so the page receives
        // refreshUI right after it starts loading.
        refreshUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is null when onCreateView never ran. Destroying it releases the page when the
        // fragment goes away.
        if (webView != null) {
            webView.destroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSchemeActionEvent(SchemeUtils msg) {
    }

    // 打开WebView
    private void handleOpenWebView(String msg) {
        // Rapid repeated calls are dropped, so a double tap in the page does not open two web
        // activities.
        if (SystemUtils.isFastDoubleClick()) {
            return;
        }
        try {
            // Expects an object such as {"url":"...","type":1,"id":"a","hiddenCloseFork":true}.
            // Without "url" nothing opens, and parse errors are swallowed.
            JSONObject jsonObject = new JSONObject(msg);
            if (jsonObject.has("url")) {
                String url = jsonObject.optString("url");
                // Missing keys fall back to defaults: hiddenCloseFork false, type 0, and id "".
                boolean hiddenCloseFork = jsonObject.optBoolean("hiddenCloseFork", false);
                int webType = jsonObject.optInt("type", 0);
                String openId = jsonObject.optString("id");
                Bundle bundle = new Bundle();
                bundle.putString("web_url", url);
                bundle.putInt("webview_type", webType);
                bundle.putString("webview_open_id", openId);
                bundle.putBoolean("hiddenCloseFork", hiddenCloseFork);
                // The audio type is passed along only when the host implements ToolbarConfig;
                // otherwise the key is absent from the bundle.
                if (hostCallback != null) {
                    bundle.putInt("audio_type", hostCallback.getAudioType());
                }

                // The new page opens in a separate CommonWebActivity through the router, with the
                // bundle keys that onCreateView and the host read.
                Postcard request = ARouter.getInstance().build("/core/CommonWebActivity");
                request.with(bundle);
                request.navigation();
            }
        } catch (Exception e) {
        }

    }

    //左上角设置按钮
    private void handleSetHeaderLeftBtn(String msg) {
        // Expects keys such as leftLabelName, leftLabelColor, leftImage and leftBtnEvent
        // {"name":...}. optString returns "" for missing keys.
        if (TextUtils.isEmpty(msg)) return;
        try {
            //解析字段
            JSONObject bindData = new JSONObject(msg);
            String leftLabelName = bindData.optString("leftLabelName");
            String leftLabelColor = bindData.optString("leftLabelColor");
            String leftImage = bindData.optString("leftImage");

            JSONObject leftBtnEventJson = bindData.optJSONObject("leftBtnEvent");
            // Stays null when leftBtnEvent is absent, so the host receives no event name for the
            // button.
            String leftBtnEvent = null;
            if (leftBtnEventJson != null) {
                leftBtnEvent = leftBtnEventJson.optString("name");
            }
            // A text label takes priority over an image. When both are empty, the toolbar is left
            // unchanged.
            if (!TextUtils.isEmpty(leftLabelName)) {
                if (hostCallback != null) {
                    hostCallback.setLeftLabel(leftLabelName, leftLabelColor, leftBtnEvent);
                }
            } else if (!TextUtils.isEmpty(leftImage)) {
                if (hostCallback != null) {
                    hostCallback.setLeftImage(leftImage, leftBtnEvent);
                }
            }
        } catch (JSONException e) {
        }
    }

    //右上角设置按钮
    private void handleSetHeaderRightBtn(String msg) {
        // Mirrors the left button with the right* keys: a label wins over an image, and nothing
        // changes when both are empty.
        if (TextUtils.isEmpty(msg)) return;
        try {
            //解析字段
            JSONObject bindData = new JSONObject(msg);
            String rightName = bindData.optString("rightLabelName");
            String rightLabelColor = bindData.optString("rightLabelColor");
            String rightImage = bindData.optString("rightImage");

            JSONObject rightBtnEventJson = bindData.optJSONObject("rightBtnEvent");
            String rightBtnEvent = null;
            if (rightBtnEventJson != null) {
                rightBtnEvent = rightBtnEventJson.optString("name");
            }
            // For example, {"rightLabelName":"Done","rightBtnEvent":{"name":"onDone"}} calls
            // setRightLabel("Done", "", "onDone").
            if (!TextUtils.isEmpty(rightName)) {
                if (hostCallback != null) {
                    hostCallback.setRightLabel(rightName, rightLabelColor, rightBtnEvent);
                }
            } else if (!TextUtils.isEmpty(rightImage)) {//设置右边内容
                if (hostCallback != null) {
                    hostCallback.setRightImage(rightImage, rightBtnEvent);
                }
            }
        } catch (JSONException e) {
        }
    }

    //右上角设置分享图标按钮
    private void handleSetRightShareButton(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        try {
            //解析字段
            JSONObject bindData = new JSONObject(msg);
            //右边分享按钮的类型，0：分享图标、1：批量分享选项
            int showType = bindData.optInt("showType", 0);
            if (showType == 1) {
                // The batch option hands the whole message to handleShareButtons, which reads its
                // shareItems array.
                handleShareButtons(msg);
            } else {
                if (hostCallback != null) {
                    // For the plain icon, the whole raw message is passed as the button's event
                    // payload, alongside the fixed image key "shareBtnImg".
                    hostCallback.setRightImage("shareBtnImg", msg);
                }
            }
        } catch (JSONException e) {
        }

    }

    //返回首页
    private void handleGoBackHome(String msg) {
        // The tab name is optional; getString throws when "tab" is missing, which is caught,
        // leaving tab null.
        Logger.t("BaseWebFragment").d("handleGoBackHome:: goto MainActivity, msg : " + msg);
        String tab = null;
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                tab = jsonObject.getString("tab");
            } catch (Exception e) {
            }
        }
        if (tab == null) {
            // CLEAR_TOP brings an existing main activity to the front and removes the activities
            // above it, including this one.
            Postcard request = ARouter.getInstance().build("/app/MainActivity");
            request.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            request.navigation(getActivity());
        } else {
            Postcard request = ARouter.getInstance().build("/app/MainActivity");
            request.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only difference from the branch above: the requested tab is passed as a "tab" extra.
            request.withString("tab", tab);
            request.navigation(getActivity());
        }
    }

    private void handleGetWebviewStack(ResponseCallback responseCallback) {

    }

    //关闭webview
    private void handleCloseWebView(String msg) {
        // Unparseable text is treated like no parameters, so the page still gets closed.
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(msg)) {
            try {
                jsonObject = new JSONObject(msg);
            } catch (Exception e) {

            }
        }

        //新的webview-js事件能力
        if (jsonObject != null && jsonObject.length() != 0) {
            // Any non-empty object is handed to WebEventRegistry instead of closing. For example,
            // the "{}" that handle substitutes for null data has length 0, so it finishes the
            // activity.
            WebEventRegistry.getInstance().handleEvent(getActivity(),jsonObject);
            return;
        }

        //没有传参数默认关闭webview页面
        if (getActivity() != null) getActivity().finish();
    }

    /**
     * Bridge calls are accepted only from the bundled error page or from URLs that
     * UserManager.isAppPage accepts. A null URL, such as before any load, is rejected.
     */
    private boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        // Exact match only; any query or fragment on the error page URL makes it go through
        // isAppPage instead.
        if (url.equals("file:///android_asset/web/error.html")) {
            return true;
        }
        if (!UserManager.isAppPage(url)) {
            return false;
        }
        return true;
    }

    //默认实现处理与js交互的回调
    @Override
    public void handle(String jsName, Object data, ResponseCallback responseCallback) {
        // Entry point for every registered name. Null data becomes "{}" so the handlers always
        // receive a JSON-like string.
        Logger.t("BaseWebFragment").d("on Js call:handler:" + jsName + ",data:" + data);
        if (data == null) {
            data = "{}";
        }
        // Calls from pages outside the allowed set are dropped silently, with no reply to the
        // caller.
        if (!isValidUrl(webView.getUrl())) {
            return;
        }

        String msg = data.toString();
        if (!TextUtils.isEmpty(msg)) {
            handleJsCall(jsName, msg, responseCallback);
        }

    }

    //按handler名称分发js调用
    private void handleJsCall(String handlerName, String msg, ResponseCallback responseCallback) {
        // Each branch parses msg itself. Any exception that escapes a handler is caught and
        // swallowed here, so a failing call gets no response.
        Log.d("BaseWebFragment", "on Js call:handlerName: " + handlerName + ",msg:" + msg);
        try {
            //打开webview
            if ("openWebView".equals(handlerName)) {
                handleOpenWebView(msg);
            }
            else if ("openurl".equals(handlerName)) {
            }
            //关闭webview
            else if ("closeWebView".equals(handlerName)) {
                handleCloseWebView(msg);
            } else if ("goBackHome".equals(handlerName)) {
                //返回首页
                handleGoBackHome(msg);
            } else if ("getUserInfo".equals(handlerName)) {
                //获取用户信息
                handleGetUserInfo(responseCallback);
            } else if ("nativeToast".equals(handlerName)) {
                //显示Native Toast
                handleNativeToast(msg);
            } else if ("openLocalPageFromJS".equals(handlerName)) {
                //打开本地页面
                handleOpenLocalPage(msg, responseCallback);
            } else if ("nativeShare".equals(handlerName)) {
                //原生分享
                handleNativeShare(msg, responseCallback);
            } else if ("designatedChannelShare".equals(handlerName)) {
            } else if ("openFeedback".equals(handlerName)) {
                handleOpenFeedback(msg);
            } else if ("openScheme".equals(handlerName)) {
                // The raw message string is passed straight to the scheme dispatcher, which
                // interprets it.
                SchemeDispatcher.getInstance().dispatchWithAction(msg);
            } else if ("getWebviewStack".equals(handlerName)) {
                handleGetWebviewStack(responseCallback);
            } else if ("setHeaderRightBtn".equals(handlerName)) {
                //设置顶部右边内容
                handleSetHeaderRightBtn(msg);
            } else if ("setHeaderLeftBtn".equals(handlerName)) {
                //设置顶部左边内容
                handleSetHeaderLeftBtn(msg);
            } else if ("setRightShareButton".equals(handlerName)) {
                //设置顶部分享按钮图标
                handleSetRightShareButton(msg);
            } else if ("imgToBase64".equals(handlerName)) {
                //图片转base64编码
                handleImgToBase64(msg, responseCallback);
            } else if ("systemVibrate".equals(handlerName)) {
                //系统震动
                handleSystemVibrate();
            } else if ("addCalendar".equals(handlerName)) {
                //添加日历
                addCalendarEvent(msg, responseCallback);
            } else if ("getNotchScreenHeigth".equals(handlerName)) {
                //获取刘海屏高度
                handleGetNotchScreenHeight(msg, responseCallback);
            }
        } catch (Exception e) {
        }
    }

    private void handleOpenFeedback(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        try {
            JSONObject bindData = new JSONObject(msg);
            bindData.has("type");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    //获取刘海屏高度
    private void handleGetNotchScreenHeight(String jsonStr, ResponseCallback responseCallback) {
        // The cutout height is returned as-is, with no wrapping JSON around it.
        Integer notchHeight = NotchUtils.getCutoutHeight(getActivity());
        Log.d("BaseWebFragment","handleGetNotchScreenHeight:" + notchHeight);
        responseCallback.onResponse(notchHeight);
    }

    //添加日历事件
    private void addCalendarEvent(String jsonStr, ResponseCallback responseCallback) {
        // Expects title, desc, and startTime, endTime and remindTime as numeric strings. A missing
        // or non-numeric time makes Long.parseLong throw NumberFormatException, which passes this
        // catch and is swallowed in handleJsCall, so the page gets no reply.
        try {
            JSONObject object = new JSONObject(jsonStr);
            String title = object.optString("title");
            String start = object.optString("startTime");
            String end = object.optString("endTime");
            String remind = object.optString("remindTime");
            object.optString("url");
            String desc = object.optString("desc");
            Long startTime = Long.parseLong(start);
            Long endTime = Long.parseLong(end);
            Long remindTime = Long.parseLong(remind);

            // Both read and write calendar permissions must already be granted to add the event
            // right away.
            String[] ungranted = PermissionUtils.getUngrantedPermissions(BaseApplication.appContext, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});
            if (ungranted.length == 0) {
                Logger.t("BaseWebFragment").d("已经开启日历权限");
                Boolean result = CalendarHelper.instance.addCalendarEvent(BaseApplication.appContext, title, desc, remindTime, startTime, endTime);
                // Reply codes used here: 0 means added, 2 means the helper failed, and 1 means no
                // permission.
                if (result) {
                    responseCallback.onResponse(buildResultJson(0, "添加成功"));
                } else {
                    responseCallback.onResponse(buildResultJson(2, "添加失败"));
                }
            } else {
                //判断是否曾经显示过系统对话框，如果显示，使用自定义对话框提示用户打开日历权限
                Boolean hasShowSystemDialog = PreferenceUtils.getPreference(BaseApplication.appContext, "key_calendar_permission_show", false);
                Logger.t("BaseWebFragment").d("hasShowSystemDialog:" + hasShowSystemDialog);
                if (hasShowSystemDialog) {
                    // The dialog only guides the user; the reply below is sent right away with
                    // status 1, without waiting for the user to choose.
                    new CommonDialog.Builder(getActivity())
                            .setTitle(getString(R.string.core_permission_calendar_title))
                            .setMessage(getString(R.string.core_permission_calendar_desc))
                            .setNegativeButton(getString(R.string.core_permission_calendar_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Logger.t("BaseWebFragment").d("取消设置");
                                }
                            })
                            .setCancelable(false)
                            .setPositiveBtn(getString(R.string.core_permission_calendar_set), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Logger.t("BaseWebFragment").d("settings:" + Build.MANUFACTURER.toUpperCase());
                                    try {
                                        // Started from the application context, which requires
                                        // FLAG_ACTIVITY_NEW_TASK. The URI "package:<own package>"
                                        // opens this app's settings page.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri = Uri.fromParts("package", BaseApplication.appContext.getPackageName(), null);
                                        intent.setData(uri);
                                        BaseApplication.appContext.startActivity(intent);
                                    } catch (Exception e) {
                                        Logger.t("BaseWebFragment").e(e, "goIntentSetting");
                                    }
                                }
                            }).build().show();
                    responseCallback.onResponse(buildResultJson(1, "添加失败，无权限"));
                } else {
                    //第一次请求权限，会弹出系统dialog，拒绝后通过onPermissionDenied回调会给H5（预期结果）
                    PreferenceUtils.putPreference(BaseApplication.appContext, "key_calendar_permission_show", true);
                    Context context = BaseApplication.appContext;
                    PermissionUtils.requestPermissions(context, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, new SuperPermissionCallback(context) {
                        @Override
                        public void onPermissionsGranted(String[] permissions) {
                            super.onPermissionsGranted(permissions);
                            Logger.t("BaseWebFragment").d("开启日历权限");
                            // Same add-and-reply as the already-granted branch, run once the user
                            // grants both permissions.
                            Boolean result = CalendarHelper.instance.addCalendarEvent(BaseApplication.appContext, title, desc, remindTime, startTime, endTime);
                            if (result) {
                                responseCallback.onResponse(buildResultJson(0, "添加成功"));
                            } else {
                                responseCallback.onResponse(buildResultJson(2, "添加失败"));
                            }
                        }

                        @Override
                        public void onPermissionDenied(String[] permissions, boolean allHasRationale, boolean onCancel) {
                            super.onPermissionDenied(permissions, allHasRationale, onCancel);
                            Logger.t("BaseWebFragment").d("用户拒绝打开日历权限");
                            // Denial, including cancelling the prompt, replies status 1, like the
                            // dialog path.
                            responseCallback.onResponse(buildResultJson(1, "添加失败，无权限"));
                        }
                    });
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, (0, "添加成功") gives {"status":0,"msg":"添加成功"}. It returns null only if building
     * the object throws.
     */
    private String buildResultJson(int status, String result) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("status", status);
            resultJson.put("msg", result);
            return resultJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    //震动
    private void handleSystemVibrate() {
        // Takes no parameters, so whatever the page sends is ignored.
        VibratorUtil.instance.vibrateTick(BaseApplication.appContext);
    }

    //图片转base64编码
    private void handleImgToBase64(String jsonStr, ResponseCallback imgBase64CallBack) {
        JSONArray array;
        try {

            // Expects a JSON array of item objects. An empty array or a parse failure replies null
            // right away.
            array = new JSONArray(jsonStr);
            if (array.length() <= 0) {
                imgBase64CallBack.onResponse(null);
                return;
            }
            List<ShareItem> shareItemList = new ArrayList<>(array.length());

            for (int i = 0; i < array.length(); i++) {
                // Items that fail ShareItem.isValid are skipped, so the encoded result can hold
                // fewer entries than the input array.
                ShareItem shareItem = new ShareItem(array.getJSONObject(i));
                if (shareItem.isValid()) {
                    shareItemList.add(shareItem);
                }
            }

            // ImageEncoder replies through the same callback, using mainHandler to return to the
            // UI thread.
            ImageEncoder.encodeImages(shareItemList,imgBase64CallBack, mainHandler);


        } catch (JSONException e) {
            imgBase64CallBack.onResponse(null);
            return;
        }

    }

    //用户信息
    private void handleGetUserInfo(ResponseCallback responseCallback) {
        // Without a callback there is nowhere to send the data, so no lookup is done.
        if (responseCallback == null) {
            return;
        }
        try {
            Map<String, String> userMap = userInfoHelper.getUserInfo(getActivity());
            // The map becomes a flat JSON object of strings. On failure the error is only logged
            // and the page gets no reply.
            String userJson = new JSONObject(userMap).toString();
            responseCallback.onResponse(userJson);

        } catch (Exception exp) {
            Log.e("WebViewUserInfoHelper", "e=" + exp.toString());
        }

    }

    private void handleNativeToast(String msg) {
        try {
            // Only a non-empty "toastMessage" is shown, using the application context rather than
            // the activity.
            JSONObject bindData = new JSONObject(msg);
            String msgStr = bindData.optString("toastMessage");
            if (!TextUtils.isEmpty(msgStr)) {
                SystemUtils.showToast(BaseApplication.Companion.getAppContext(),msgStr);
            }
        } catch (JSONException e) {
            Logger.e(e, "get exception here");
        }
    }

    private void handleNativeShare(String msg, ResponseCallback shareCallBack) {

        // Taps in quick succession are dropped, as in handleOpenWebView.
        if (SystemUtils.isFastDoubleClick()) {
            return;
        }
        if (TextUtils.isEmpty(msg)) return;
        ShareProvider shareProvider = new ShareProviderImpl();
        // The reply is the ShareResult serialized by fastjson. A null result sends nothing back.
        shareProvider.setCallback(new ShareCallback() {
            @Override
            public void onResult(ShareResult shareResult) {
                if (shareResult == null) {
                    return;
                }
                //执行回调给H5，告诉是否分享成功
                if(shareCallBack != null) {
                    shareCallBack.onResponse(JSON.toJSONString(shareResult));
                }
            }
        });


        try {
            JSONObject bindData = new JSONObject(msg);
            //字段
            int type = bindData.optInt("type");
            JSONObject jsonObject = bindData.optJSONObject("data");

            // Types 0 to 2 report the page as WEB/DEFAULT. Type 3 reports it only when a fromPage
            // is given.
            if (type == 0 || type == 1 || type == 2) {
                //各种分享
                shareProvider.onPageShown("WEB", "DEFAULT");
            }

            if (type == 0) {
                //文字分享
                String content = jsonObject.optString("content");
                shareProvider.shareText(getActivity(), content);
            } else if (type == 1) {

                // Type 1 shares a single image from its URL or path.
                String imageUrl = jsonObject.optString("imagePath");
                shareProvider.shareImageUrl(getActivity(), imageUrl);

            } else if (type == 2) {

                // Type 2 shares a link card built from title, target URL, text and image.
                String title = jsonObject.optString("title");
                String target = jsonObject.optString("targetUrl");
                String content = jsonObject.optString("content");
                String imageUrl = jsonObject.optString("imagePath");
                shareProvider.shareMedia(getActivity(), title, target, content, imageUrl);

            } else if (type == 3) {
                String imageUrl = jsonObject.optString("imagePath");
                String platforms = jsonObject.optString("platforms");
                String fromPage = jsonObject.optString("fromPage");
                // Preview defaults to shown: only an explicit value other than "1" turns it off.
                String showPreviewImage = jsonObject.optString("showPreviewImage", "1");

                int[] shareTypeArray = null;
                if (!TextUtils.isEmpty(platforms)) {
                    // For example, platforms "1,3" is split into ["1","3"] and converted by
                    // ArrayUtils.toIntArray. An empty string leaves the array null.
                    shareTypeArray = ArrayUtils.toIntArray(platforms.split(","));
                }

                //直接用webview分享可能没有fromPage
                if (!TextUtils.isEmpty(fromPage)) {
                    shareProvider.onPageShown("WEB", fromPage);
                }


                // The last argument is always an empty string here.
                shareProvider.shareImage(getActivity(), shareTypeArray, imageUrl, showPreviewImage.equals("1"), "");
            }
        } catch (JSONException e) {
            Logger.e(e, "get exception here");
        }
    }

    //解析分享的内容
    private void handleShareButtons(String msg) {
        {
            try {
                // Reads pageType and showType, defaulting each to -1. It returns early when
                // shareItems is missing or empty, and parse failures are only logged.
                JSONObject bindData = new JSONObject(msg);
                int pageType = bindData.optInt("pageType", -1);
                int shareType = bindData.optInt("showType", -1);
                JSONArray shareData = bindData.optJSONArray("shareItems");
                if (shareData == null || shareData.length() < 1) {
                    return;
                }
                int[] type = new int[shareData.length()];
                String[] title = new String[shareData.length()];
                String[] desc = new String[shareData.length()];
                String[] webUrl = new String[shareData.length()];
                String[] imgPath = new String[shareData.length()];
                for (int i = 0; i < shareData.length(); i++) {
                    // Each entry is re-parsed from its string form, so a non-object entry throws
                    // JSONException and ends the whole parse.
                    JSONObject json = new JSONObject(shareData.opt(i).toString());
                    int sType = json.optInt("type", -1);
                    // Converts the page's type codes to the native codes produced by
                    // convertShareType.
                    type[i] = convertShareType(sType);
                    JSONObject data = json.optJSONObject("data");
                    // Items without a "data" object leave null title, desc, URL and image at that
                    // index.
                    if (data != null) {
                        title[i] = data.optString("title");
                        desc[i] = data.optString("description");
                        webUrl[i] = data.optString("webpageUrl");
                        imgPath[i] = data.optString("image");
                    }
                }
            } catch (JSONException e) {
                Logger.t("BaseWebFragment").d("parse share button callback error");
            }
        }
    }


    /**
     * Maps page codes to native codes: 0 becomes 1, 1 becomes 2, 2 becomes 3, and anything else
     * becomes 5, such as the -1 used when "type" is missing. The starting value 3 is always
     * overwritten by the switch.
     */
    int convertShareType(int type) {
        int shareType = 3;
        switch (type) {
            case 0:
                shareType = 1;
                break;
            case 1:
                shareType = 2;
                break;
            case 2:
                shareType = 3;
                break;
            default:
                shareType = 5;
                break;

        }
        return shareType;
    }


}
