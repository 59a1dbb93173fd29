package com.jalvozo.xunyu.webview;

public interface MessageHandler{
    void handle(String data, Object param,ResponseCallback callback);
}
