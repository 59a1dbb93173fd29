/*
 * Adds the web view plugin to the given engine, logging instead of rethrowing any exception raised
 * during registration.
 */
package com.jalvozo.xunyu.flutter.plugins.webview;

import io.flutter.embedding.engine.FlutterEngine;

public class NativeWebviewRegistrar {

    public static void registerPlugin(FlutterEngine engine) {
        try {
            engine.getPlugins().add(new WebViewPluginRegistration());
        } catch (Exception exception) {
            io.flutter.Log.e("GeneratedBussinessPluginRegistrant", "Error registering plugin NativeWebviewPlugin", exception);
        }
    }
}
