/*
 * Builds Flutter platform views from creation arguments decoded by StandardMessageCodec, treating
 * them as a string map. When the map is null or its "url" entry is missing or empty, it returns a
 * plain black placeholder view. Otherwise it returns a NativeWebView that loads that URL.
 */
package com.jalvozo.xunyu.flutter.plugins.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;

public class NativeWebviewFactory extends PlatformViewFactory {

    public NativeWebviewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {

        // Unchecked cast: arguments that are not a HashMap throw ClassCastException here.
        HashMap<String, String> params = (HashMap<String, String>) args;
        if (params == null || params.get("url") == null || params.get("url").isEmpty()) {
            // The placeholder builds a new black View on every getView call and has nothing to
            // release in dispose.
            return new PlatformView() {
                @Override
                public View getView() {
                    View view = new View(context);
                    view.setBackgroundColor(Color.BLACK);
                    return view;
                }

                @Override
                public void dispose() {

                }
            };
        }

        return new NativeWebView(context, id, params.get("url"));
    }
}
