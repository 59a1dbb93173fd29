/*
 * Replaces the WebView's alert and confirm prompts with the app's CommonDialog and decides on page
 * permission requests. Both dialog handlers return true, so the page's script stays blocked until
 * a dialog button answers the JsResult. Permission requests are answered on the main thread. Every
 * requested resource is granted only when UserManager treats the origin as an app page; all other
 * origins are denied.
 */
package com.jalvozo.xunyu.webview;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.baidu.pass.view.CommonDialog;
import com.jalvozo.xunyu.account.UserManager;

public class DialogWebChromeClient extends WebChromeClient {
    /**
     * Bound to the main looper, so permission answers run on the UI thread whatever thread the
     * request arrives on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @TargetApi(17)
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, final JsResult jsResult) {
        new CommonDialog.Builder(webView.getContext())
                .setMessage(message).setTitle("网页提示")
                .setPositiveBtn("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The alert's only button answers the result, which lets the blocked
                        // script continue.
                        jsResult.cancel();
                    }
                }).build().show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
        new CommonDialog.Builder(webView.getContext())
                .setMessage(message).setTitle("网页提示")
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel makes the page's confirm() return false; the positive button
                        // below makes it return true.
                        jsResult.cancel();
                    }
                })
                .setPositiveBtn("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        jsResult.confirm();
                    }
                }).build().show();
        return true;
    }

    /**
     * 在主线程授予应用自己页面申请的全部权限，其他网页的申请被拒绝
     * @param permissionRequest
     */
    @Override
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // getOrigin returns a Uri; String.valueOf turns a null origin into the text null
                // rather than throwing.
                if (UserManager.isAppPage(String.valueOf(permissionRequest.getOrigin()))) {
                    permissionRequest.grant(permissionRequest.getResources());
                } else {
                    permissionRequest.deny();
                }
            }
        });
    }
}
