package com.jalvozo.xunyu.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void pageFinishInjectsTheScriptAndSendsWhatWasQueued() throws Exception {
        WebPage page = new WebPage(WebPage.intent("web_url", WebPage.URL));
        assertNull(page.shadow.getLastEvaluatedJavascript());
        page.loaded(WebPage.URL);
        assertEquals("refreshUI", page.lastSent().get("handlerName"));
        page.loaded(WebPage.URL);
        assertEquals(JsCallConfigLoader.getInstance().readAssetText(page.activity, "WebViewJavascriptBridge.js"),
                page.shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void pageCallsReachTheirHandlersAndAnswersReachThePage() throws Exception {
        WebPage page = WebPage.open(WebPage.URL);
        page.view.registerHandler("echo", (name, data, callback) -> callback.onResponse(data));
        assertEquals(1, page.call("echo", "{\"a\":1}").getJSONObject("responseData").get("a"));
        assertEquals("DefaultHandler response data", page.call("", "\"x\"").get("responseData"));
        assertNull(page.call("unknown", "{}"));
    }

    @Test
    public void sendMessageReachesThePageAndItsAnswerTheCallback() throws Exception {
        WebPage page = WebPage.open(WebPage.URL);
        Object[] answer = new Object[1];
        page.view.sendMessage("ask", "q", data -> answer[0] = data);
        JSONObject sent = page.lastSent();
        assertEquals("ask", sent.get("handlerName"));
        assertEquals("q", sent.get("data"));
        page.deliver("[{\"responseId\":\"" + sent.get("callbackId") + "\",\"responseData\":{\"ok\":true}}]");
        assertEquals(true, ((JSONObject) answer[0]).get("ok"));
    }

    @Test
    public void theConfiguredNamesAreRegistered() throws Exception {
        WebPage page = WebPage.open(WebPage.URL);
        JSONArray config = new JSONArray(JsCallConfigLoader.getInstance().readAssetText(page.activity, "js_call_na.json"));
        Set<String> names = new HashSet<>();
        for (int i = 0; i < config.length(); i++) names.add(config.getJSONObject(i).getString("name"));
        assertEquals(names, new BridgeWebView(page.activity).getMessageHandlers().keySet());
    }
}
