/*
 * When attached to an engine, registers a NativeWebviewFactory under the view type
 * "com.jalvozo.flutter_webview", the name Dart code must use to create these views; detaching does
 * nothing.
 */
package com.jalvozo.xunyu.flutter.plugins.webview;

public class WebViewPluginRegistration implements io.flutter.embedding.engine.plugins.FlutterPlugin {
    @Override
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        NativeWebviewFactory nativeBusinessFactory = new NativeWebviewFactory();
        binding.getPlatformViewRegistry().registerViewFactory("com.jalvozo.flutter_webview", nativeBusinessFactory);
    }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {

    }
}
