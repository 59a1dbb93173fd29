package com.jalvozo.xunyu.webview.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jalvozo.xunyu.webview.JsCallConfigLoader;
import com.orhanobut.logger.Logger;

public class BridgeJsUtils {
    private static final String JS_PREFIX = "javascript:";
    private static final String BRIDGE_PREFIX = JS_PREFIX + "WebViewJavascriptBridge.";
    private static final String RETURN_PREFIX = "yy://return/";

    /**
     * Runs a "javascript:..." command in the page. It is evaluated rather than loaded as a url,
     * so the data in it is not url-decoded and the page's url stays.
     */
    public static void loadJavascriptUrl(WebView view, String command) {
        view.evaluateJavascript(command.startsWith(JS_PREFIX) ? command.substring(JS_PREFIX.length()) : command, null);
    }

    /**
     * "javascript:WebViewJavascriptBridge._fetchQueue();" gives "_fetchQueue", the name the page
     * answers under in "yy://return/_fetchQueue/...".
     */
    public static String parseFunctionName(String command) {
        String name = command.startsWith(BRIDGE_PREFIX) ? command.substring(BRIDGE_PREFIX.length()) : command;
        int end = name.indexOf('(');
        return end < 0 ? name : name.substring(0, end);
    }

    public static String getFunctionFromReturnUrl(String url) {
        String rest = url.substring(RETURN_PREFIX.length());
        int end = rest.indexOf('/');
        return end < 0 ? rest : rest.substring(0, end);
    }

    public static String getDataFromReturnUrl(String url) {
        String rest = url.substring(RETURN_PREFIX.length());
        int end = rest.indexOf('/');
        return end < 0 ? null : rest.substring(end + 1);
    }

    /**
     * Full screen while the page shows a custom view (a video), the normal window after.
     */
    public static void updateWindowMode(Context context, boolean normal) {
        if (context instanceof Activity) {
            if (normal) {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    public static void injectLocalJs(WebView view, String assetName) {
        try {
            view.evaluateJavascript(JsCallConfigLoader.getInstance().readAssetText(view.getContext(), assetName), null);
        } catch (Exception e) {
            Logger.e(e, "inject " + assetName);
        }
    }
}
