/*
 * Carries one reply object from a MessageHandler back to its caller.
 */
package com.jalvozo.xunyu.webview;

public interface ResponseCallback {
    void onResponse(Object data);
}
