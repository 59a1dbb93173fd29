package com.jalvozo.xunyu.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.baidu.sapi2.*;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;
import com.jalvozo.xunyu.utils.SystemUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** CommonWebActivity opened as the app opens it, and the page's side of the yy:// bridge. */
class WebPage {
    /**
     * Tests use this host as the app's own; the bridge ignores pages on other hosts.
     */
    static final String URL = "https://app.example/page";
    final CommonWebActivity activity;
    final BridgeWebView view;
    final ShadowWebView shadow;
    final WebViewClient client;
    /**
     * Numbers this page's callback ids, so the first call uses cb_1.
     */
    private int ids;

    /**
     * Extras come as key, value pairs: Integer and Boolean go in as int and boolean and anything
     * else is cast to String, so intent("webview_type", 1) gives an int extra; an odd count
     * throws.
     */
    static Intent intent(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonWebActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            String k = (String) extras[i];
            if (v instanceof Integer) intent.putExtra(k, (int) v);
            else if (v instanceof Boolean) intent.putExtra(k, (boolean) v);
            else intent.putExtra(k, (String) v);
        }
        return intent;
    }

    WebPage(Intent intent) {
        this(Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get());
    }

    WebPage(CommonWebActivity activity) {
        // ARouter keeps the JVM's first app (a phone has one); a fresh app's double-tap guard.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.alibaba.android.arouter.launcher._ARouter"), "mContext", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(SystemUtils.class, "lastClickTime", 0L);
        this.activity = activity;
        // Runs work the activity posted during setup before its web view is read.
        idle();
        view = activity.webFragment.getWebView();
        shadow = shadowOf(view);
        client = shadow.getWebViewClient();
    }

    static WebPage open(String url, Object... extras) {
        // web_url is put after the extras, so it wins over one passed among them.
        return new WebPage(intent(extras).putExtra("web_url", url)).loaded(url);
    }

    WebPage loaded(String url) {
        // The app's page-finish handling injects the bridge script and sends what was queued.
        client.onPageFinished(view, url);
        idle();
        return this;
    }

    /** The page signals its queue; the app fetches it and the page hands it over. */
    void deliver(String queue) {
        // Kept so the page's url can be restored after the fetch below.
        String url = view.getUrl();
        // The queue signal; the app answers by loading the fetch script, checked next.
        client.shouldOverrideUrlLoading(view, "yy://__QUEUE_MESSAGE__/");
        assertEquals("javascript:WebViewJavascriptBridge._fetchQueue();", shadow.getLastLoadedUrl());
        // On a phone a javascript: url leaves the page's url; the shadow takes it as the url.
        view.loadUrl(url);
        // Hands the queue over, URI-encoded, in the return url; idling then runs the handlers the
        // app posted.
        client.shouldOverrideUrlLoading(view, "yy://return/_fetchQueue/" + Uri.encode(queue));
        idle();
    }

    /** The page calls a native handler (data: JSON with ' for "); gives the app's answer, or null. */
    JSONObject call(String name, String data) throws Exception {
        String id = "cb_" + ++ids;
        // For call("echo", "{'a':1}") the first call delivers
        // [{"handlerName":"echo","data":{"a":1},"callbackId":"cb_1"}]; every ' becomes ", so the
        // data cannot hold a literal apostrophe.
        deliver(("[{'handlerName':'" + name + "','data':" + data + ",'callbackId':'" + id + "'}]").replace('\'', '"'));
        JSONObject sent = lastSent();
        // Only a reply carrying this call's id counts; with no reply, or an outgoing message last,
        // the result is null.
        return sent != null && id.equals(sent.optString("responseId")) ? sent : null;
    }

    Object answer(String name, String data) throws Exception {
        // Throws NullPointerException when the call got no reply.
        return call(name, data).opt("responseData");
    }

    Object sentTo() throws Exception {
        // Null when the last message is a reply rather than a message to a page handler; throws
        // when no bridge message was evaluated last.
        return lastSent().opt("handlerName");
    }

    JSONObject lastSent() throws Exception {
        String js = shadow.getLastEvaluatedJavascript();
        String head = "WebViewJavascriptBridge._handleMessageFromNative(";
        // Strips the call and its final two characters, so _handleMessageFromNative({...}); yields
        // {...}; anything else evaluated last gives null.
        return js == null || !js.startsWith(head) ? null : new JSONObject(js.substring(head.length(), js.length() - 2));
    }

    /** Signs in through the account stand-in's login. */
    static void signIn(String bduss) {
        SapiAccount account = new SapiAccount();
        account.bduss = bduss;
        // The pending account is the one startLogin signs in; the listener's results are ignored.
        SapiAccountManager.setPendingAccount(account);
        PassportSDK.getInstance().startLogin(RuntimeEnvironment.getApplication(), new WebAuthListener() {
            public void onSuccess(WebAuthResult result) { }
            public void onFailure(WebAuthResult result) { }
        }, new WebLoginDTO());
    }

    <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    static Intent started() {
        // Each call takes the next started activity off the queue, null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
