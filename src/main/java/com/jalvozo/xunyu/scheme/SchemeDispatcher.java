package com.jalvozo.xunyu.scheme;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.flutter.FlutterRouter;
import com.jalvozo.xunyu.share.ShareProviderImpl;

import com.common.base.web.navigation.NavigationUtils;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SchemeDispatcher {
    private static SchemeDispatcher instance;

    /**
     * Keyed by the open_local_page "page" value; registering the same key again replaces the
     * earlier handler, and a null key or handler throws NullPointerException.
     */
    private final Map<String, SchemeHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Creates the single shared dispatcher on first use.
     */
    public static SchemeDispatcher getInstance() {
        if (instance == null) {
            synchronized (SchemeDispatcher.class) {
                if (instance == null) {
                    instance = new SchemeDispatcher();
                }
            }
        }
        return instance;
    }

    private SchemeDispatcher() { }


    public boolean dispatch(String url) {
        return this.dispatch(url, null);
    }

    public boolean dispatch(String url, String linkWithAction) {
        return dispatchUrl(url, linkWithAction, false);
    }

    /**
     * hiddenCloseFork is only a default for open_link URLs that carry no hiddenCloseFork query
     * parameter.
     */
    public boolean dispatchUrl(String url, String linkWithAction, boolean hiddenCloseFork) {
        if (TextUtils.isEmpty(url)) {
            Logger.t("SchemeDispatcher").e("dispatch url is empty");
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // The scheme is compared exactly as written, so any other scheme, or a URL with none,
        // returns false.
        if (!"xunyuapp".equals(scheme)) {
            Logger.t("SchemeDispatcher").e("dispatch find unknown url:: " + url);
            return false;
        }

        String authority = uri.getAuthority();
        if (authority != null) {
            switch (authority) {
                case "open_flutter_page":
                    String page = uri.getQueryParameter("page");

                    Map<String, String> paramMap = new HashMap<>();
                    // For a key that appears more than once, getQueryParameter keeps only its
                    // first value.
                    for (String key : uri.getQueryParameterNames()) {
                        if (key.equals("page")) {
                            continue;
                        }
                        paramMap.put(key, uri.getQueryParameter(key));
                    }
                    if (!TextUtils.isEmpty(page)) {
                        if (!TextUtils.isEmpty(linkWithAction)) {
                            paramMap.put("key_link_with_action", linkWithAction);
                        }
                        String fullUrl = "xunyuapp://open_flutter_page?page=" + page;
                        FlutterRouter.dispatchUrl(BaseApplication.appContext, fullUrl, paramMap, 0);
                    }
                    return true;
                case "open_local_page":
                    String localPage = uri.getQueryParameter("page");
                    String interfaceValue = uri.getQueryParameter("interface");

                    HashMap<String, String> localParamMap = new HashMap<>();
                    for (String key : uri.getQueryParameterNames()) {
                        if (!key.equals("page") && !key.equals("interface")) {
                            localParamMap.put(key, uri.getQueryParameter(key));
                        }
                    }
                    // An empty page breaks out of the switch and ends at return false. Otherwise
                    // the result is whether a handler is registered for the page.
                    if (TextUtils.isEmpty(localPage)) {
                        break;
                    }

                    if (!TextUtils.isEmpty(linkWithAction)) {
                        localParamMap.put("key_link_with_action", linkWithAction);
                    }
                    return this.dispatchToHandler(localPage, interfaceValue, localParamMap);
                case "open_link":
                    String link = uri.getQueryParameter("link");
                    String webviewType = uri.getQueryParameter("webviewType");

                    // When the outer URL has no webviewType, the value is read from the link with
                    // "#" removed. For example, "h/#/p?webviewType=x" becomes
                    // "h//p?webviewType=x", which yields "x"; with the "#" left in, that query
                    // would sit in the fragment and not be found.
                    if (null == webviewType && link != null) {
                        String strippedWebUrl = link.replace("#", "");
                        Uri tmpUri = Uri.parse(strippedWebUrl);
                        webviewType = tmpUri.getQueryParameter("webviewType");
                    }

                    String closeForkString = uri.getQueryParameter("hiddenCloseFork");
                    // A present parameter wins: "true" gives true, and any other value gives
                    // false. Only when the parameter is absent is the method argument used.
                    boolean forkHidden = closeForkString == null ? hiddenCloseFork : "true".equals(closeForkString);

                    // Returns true even when link is empty and nothing is opened.
                    if (!TextUtils.isEmpty(link)) {
                        this.openNativePage(link, webviewType, forkHidden, linkWithAction);
                    }
                    return true;
                case "open_wxminiprogram":
                    // Missing username or path values are passed on as null.
                    String username = uri.getQueryParameter("username");
                    String path = uri.getQueryParameter("path");
                    Logger.t("SchemeDispatcher").d("open_wxminiprogram||" + username + "||" + path);
                    ShareProviderImpl shareProvider = new ShareProviderImpl();
                    shareProvider.openMiniProgram(username, path);
                    return true;
                // Unknown authorities return false, and so does a URL with no authority.
                default:
                    return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Dispatches the "link" field of the JSON and passes the whole JSON string along as
     * linkWithAction. A missing link becomes an empty string, which dispatch rejects, and parse
     * errors are only printed.
     */
    public void dispatchWithAction(String pushLinkWithAction) {
        if (TextUtils.isEmpty(pushLinkWithAction)) {
            Logger.t("SchemeDispatcher").e("dispatch url with action is empty");
            return;
        }

        try {
            JSONObject object = new JSONObject(pushLinkWithAction);
            String link = object.optString("link");

            this.dispatch(link, pushLinkWithAction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean dispatchWithParams(String url, Map<String, Object> params) {
        String urlWithParams = url;
        if (params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder(url);
            Set<String> paramKeys = params.keySet();
            for (String key : paramKeys) {
                sb.append("&").append(key).append("=").append(params.get(key));
            }
            urlWithParams = sb.toString();
        }
        return this.dispatch(urlWithParams);
    }

    public void registerHandler(String key, SchemeHandler handler) {
        handlers.put(key, handler);
    }

    /**
     * Maps "xiaoduH5PageGlass" to webview_type 1; every other value, and null, gives 0.
     */
    private void openNativePage(String weburl, String webviewType, boolean hiddenCloseFork, String linkWithAction) {
        int index = 0;
        if (webviewType != null) {
            switch (webviewType) {
                case "xiaoduH5PageGlass":
                    index = 1;
                    break;
                default:
                    index = 0;
            }
        }

        Bundle bundle = new Bundle();
        try {
            bundle.putString("web_url", weburl);
        } catch (Exception e) {
            Logger.e(e, "get exception here");
        }
        bundle.putInt("webview_type", index);
        bundle.putBoolean("hiddenCloseFork", hiddenCloseFork);
        if (!TextUtils.isEmpty(linkWithAction)) {
            bundle.putString("key_link_with_action", linkWithAction);
        }
        // Navigation starts from the application context and not from any current activity.
        NavigationUtils.gotoWebActivity(BaseApplication.appContext, bundle);
    }

    /**
     * Returns true only when a handler is registered for the page and has been called; a null page
     * or an unregistered page returns false.
     */
    private boolean dispatchToHandler(String page, String interfaceName, HashMap<String, String> params) {
        if (page == null) {
            return false;
        }

        SchemeHandler handler = this.handlers.get(page);
        if (handler != null) {
            handler.handle(page, interfaceName, params);
            return true;
        } else {
            return false;
        }
    }
}
