package com.jalvozo.xunyu.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.flutter.plugins.webview.NativeWebView;
import com.jalvozo.xunyu.webview.BridgeWebView;
import com.jalvozo.xunyu.webview.core.helper.UserInfoHelper;

import io.flutter.plugin.platform.PlatformView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeWebViewTest {
    /**
     * Built once per test; it is the context that every created view gets.
     */
    private final Activity activity = Robolectric.buildActivity(SplashFlutterActivity.class).setup().get();

    private PlatformView create(Object args) {
        // The view id 7 is also the suffix of the method channel used below.
        return FlutterBoost.instance().getEngine().getPlatformViewRegistry().getFactory("com.jalvozo.flutter_webview")
                .create(activity, 7, args);
    }

    /** Plays the page's side of the bridge: a call with callback "cb"; gives the answer native sent back. */
    private static Object js(BridgeWebView web, String handler, String data) throws Exception {
        String url = web.getUrl();
        // The queue URL makes native fetch the page's message queue. The fetch URL that follows
        // carries one message with the callback id "cb".
        web.getWebViewClient().shouldOverrideUrlLoading(web, "yy://__QUEUE_MESSAGE__/");
        web.loadUrl(url); // on a phone a javascript: url leaves the page's url
        web.getWebViewClient().shouldOverrideUrlLoading(web, "yy://return/_fetchQueue/[{\"handlerName\":\"" + handler
                + "\",\"callbackId\":\"cb\",\"data\":" + data + "}]");
        String sent = shadowOf(web).getLastEvaluatedJavascript();
        // The reply is a javascript call whose argument is the JSON between the first '(' and the
        // last ')'. Only a reply for "cb" counts; otherwise js returns null.
        return sent.contains("\"responseId\":\"cb\"")
                ? new JSONObject(sent.substring(sent.indexOf('(') + 1, sent.lastIndexOf(')'))).get("responseData") : null;
    }

    @Test
    public void pageLoadsWithTheAppUserAgentAndAnswersItsCalls() throws Exception {
        Dart.routeHere();
        PlatformView view = create(Dart.map("url", "https://app.example/card"));
        assertTrue(view instanceof NativeWebView);
        BridgeWebView web = view.getView().findViewById(R.id.webView);
        assertEquals("https://app.example/card", shadowOf(web).getLastLoadedUrl());
        // The app's tokens are appended at the end of the user agent string.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" FromApp/xunyuApp xunyuapp/1.0.0 sdk/0.7.0"));
        web.getWebViewClient().onPageFinished(web, "https://app.example/card");

        JSONObject user = new JSONObject((String) js(web, "getUserInfo", "{}"));
        assertEquals(new JSONObject(new UserInfoHelper().getUserInfo(activity)).toString(), user.toString());
        // Only the type of the answer is checked, not its value.
        assertTrue(js(web, "getNotchScreenHeigth", "{}") instanceof Integer);
        js(web, "nativeToast", "{\"toastMessage\":\"hi\"}");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        js(web, "openWebView", "{\"url\":\"https://a.example/w\",\"type\":1,\"id\":\"m\"}");
        // The call's id comes back on the started intent as the webview_open_id extra.
        assertEquals("m", Dart.assertWeb("https://a.example/w", 1).getStringExtra("webview_open_id"));

        // pageShow on the view's channel makes native send a refreshUI message into the page.
        Dart.call("com.jalvozo.flutter_webview_channel_7", "pageShow", null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"handlerName\":\"refreshUI\""));

        web.loadUrl("https://other.example/card");
        // Once the page has moved to another host, the bridge sends back no answer, so js gives
        // null.
        assertNull(js(web, "getUserInfo", "{}"));
        view.dispose();
        assertTrue(shadowOf(web).wasDestroyCalled());
        // After dispose the channel has no handler, so the call reports notImplemented.
        assertTrue(Dart.call("com.jalvozo.flutter_webview_channel_7", "pageShow", null).notImplemented);
    }

    @Test
    public void noUrlGivesABlackView() {
        // A missing url and an empty url both give the black view.
        for (PlatformView view : new PlatformView[] {create(Dart.map()), create(Dart.map("url", ""))}) {
            assertFalse(view instanceof NativeWebView);
            assertEquals(Color.BLACK, ((ColorDrawable) view.getView().getBackground()).getColor());
        }
    }
}
