package com.jalvozo.xunyu.webview;

public class DefaultMessageHandler implements MessageHandler {
    public DefaultMessageHandler(){
    }

    @Override
    public void handle(String data, Object param,ResponseCallback callback) {
        if (callback != null) {
            callback.onResponse("DefaultHandler response data");
        }
    }
}
