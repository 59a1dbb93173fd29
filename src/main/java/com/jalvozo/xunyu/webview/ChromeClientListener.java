/*
 * Abstract chrome client that keeps the alert, confirm and permission handling of
 * DialogWebChromeClient and lets subclasses decide on file choosers.
 */
package com.jalvozo.xunyu.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public abstract class ChromeClientListener extends DialogWebChromeClient {

    /**
     * 文件上传
     *
     * @param webView
     * @param filePathCallback
     * @param fileChooserParams
     *
     * @return
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // False tells the WebView this client will not invoke filePathCallback.
        return false;
    }
}
