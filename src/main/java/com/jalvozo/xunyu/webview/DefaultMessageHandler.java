/*
 * Fallback bridge handler that ignores the handler name and data and answers any non-null callback
 * with a fixed string.
 */
package com.jalvozo.xunyu.webview;

public class DefaultMessageHandler implements MessageHandler {
    public DefaultMessageHandler(){
    }

    @Override
    public void handle(String handlerName, Object data,ResponseCallback callback) {
        if (callback != null) {
            callback.onResponse("DefaultHandler response data");
        }
    }
}
