package com.jalvozo.xunyu.flutter.plugins.webview;

public class WebViewPluginRegistration implements io.flutter.embedding.engine.h.a {
    @Override
    public void b(io.flutter.embedding.engine.h.a.b binding) {
        NativeWebviewFactory nativeBusinessFactory = new NativeWebviewFactory();
        binding.d().a("com.jalvozo.flutter_webview", nativeBusinessFactory);
    }

    @Override
    public void j(io.flutter.embedding.engine.h.a.b binding) {

    }
}
