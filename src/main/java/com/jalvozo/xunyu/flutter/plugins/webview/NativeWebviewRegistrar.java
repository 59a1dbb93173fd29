package com.jalvozo.xunyu.flutter.plugins.webview;

import io.flutter.embedding.engine.FlutterEngine;

public class NativeWebviewRegistrar {

    public static void registerPlugin(FlutterEngine engine) {
        try {
            engine.q().j(new WebViewPluginRegistration());
        } catch (Exception exception) {
            e.a.b.c("GeneratedBussinessPluginRegistrant", "Error registering plugin NativeWebviewPlugin", exception);
        }
    }
}
