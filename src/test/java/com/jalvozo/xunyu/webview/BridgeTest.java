package com.jalvozo.xunyu.webview;

import static com.jalvozo.xunyu.webview.WebPage.*;
import static org.junit.Assert.*;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void pageFinishInjectsTheScriptAndSendsWhatWasQueued() throws Exception {
        WebPage page = new WebPage(intent("web_url", URL));
        // Built without loaded, so no page finish has run and nothing has been evaluated yet.
        assertNull(page.shadow.getLastEvaluatedJavascript());
        page.loaded(URL);
        assertEquals("refreshUI", page.sentTo());
        // After a second finish the script is the last evaluation, so the refreshUI message went
        // out only once, on the first finish.
        page.loaded(URL);
        assertEquals(JsCallConfigLoader.getInstance().readAssetText(page.activity, "WebViewJavascriptBridge.js"),
                page.shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void pageCallsReachTheirHandlersAndAnswersReachThePage() throws Exception {
        WebPage page = open(URL);
        page.view.registerHandler("echo", (name, data, callback) -> callback.onResponse(data));
        assertEquals(1, ((JSONObject) page.answer("echo", "{'a':1}")).get("a"));
        // An empty handler name goes to the default handler, which answers with a fixed string.
        assertEquals("DefaultHandler response data", page.answer("", "'x'"));
        // A name with no handler gets no response carrying this call's callback id.
        assertNull(page.call("unknown", "{}"));
    }

    @Test
    public void sendMessageReachesThePageAndItsAnswerTheCallback() throws Exception {
        WebPage page = open(URL);
        Object[] answer = new Object[1];
        page.view.sendMessage("ask", "q", data -> answer[0] = data);
        JSONObject sent = page.lastSent();
        assertEquals("ask", sent.get("handlerName"));
        assertEquals("q", sent.get("data"));
        // The page answers through its queue with responseId set to the callbackId the app chose,
        // and the callback gets responseData as a JSONObject.
        page.deliver("[{\"responseId\":\"" + sent.get("callbackId") + "\",\"responseData\":{\"ok\":true}}]");
        assertEquals(true, ((JSONObject) answer[0]).get("ok"));
    }

    @Test
    public void theConfiguredNamesAreRegistered() throws Exception {
        WebPage page = open(URL);
        JSONArray config = new JSONArray(JsCallConfigLoader.getInstance().readAssetText(page.activity, "js_call_na.json"));
        // A new view on the page's activity, whose handler map is compared with the configured
        // names.
        Set<String> names = new BridgeWebView(page.activity).getMessageHandlers().keySet();
        assertEquals(config.length(), names.size());
        for (int i = 0; i < config.length(); i++) assertTrue(names.contains(config.getJSONObject(i).getString("name")));
    }
}
