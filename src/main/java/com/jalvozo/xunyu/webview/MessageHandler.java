/*
 * Bridge handler contract: gets a name and data, may reply through the callback.
 */
package com.jalvozo.xunyu.webview;

public interface MessageHandler{
    void handle(String handlerName, Object data,ResponseCallback callback);
}
