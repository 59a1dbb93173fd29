/*
 * Covers how links and pushes reach pages and what the main page does when it starts. Each test
 * begins signed out, with routing pointed at this test's application. The splash screen is
 * launched with an intent, and the first activity it starts is inspected. A signed-in link goes to
 * the main page and opens as a web page one second later. A signed-out link goes to the protocol
 * page and is parked in preferences until the main page starts after login. A push bundle takes
 * the same path, and starting the main page also starts push and statistics, asks Dart for unread
 * messages and checks for an update.
 */
package com.jalvozo.xunyu.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.baidu.sapi2.SapiAccountManager;
import com.jalvozo.xunyu.LoginProtocolActivity;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.SplashActivity;
import com.jalvozo.xunyu.push.PushMsg;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * A scheme link whose link parameter is the page URL expected to open.
     */
    private static final String LINK = "xunyuapp://open_link?link=https://app.example/a";

    @Before
    public void signedOut() throws Exception {
        SapiAccountManager.reset();
        Steps.routeFromThisApp();
    }

    /**
     * Returns the first activity the splash screen starts, or null if it starts none.
     */
    private static Intent launch(Intent intent) {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return Steps.next();
    }

    private static void assertWebPage(String url) {
        Intent web = Steps.next();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("web_url"));
    }

    @Test
    public void signedInLinkGoesToMainPageAndOpensASecondLater() {
        Steps.login();
        Intent main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(LINK, main.getBundleExtra("deepLinkBundle").getString("schemeUrl"));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // After 900 ms nothing has opened and after 100 ms more the page opens, so the delay is
        // one second from the main page's set-up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(Steps.next());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertWebPage("https://app.example/a");
    }

    @Test
    public void linkWaitsForLoginThenOpensOnce() {
        assertEquals(LoginProtocolActivity.class.getName(), launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).getComponent().getClassName());
        // The link is kept under key_web_to_app_path and removed on the first main page start, so
        // it opens only once.
        assertEquals(LINK, Steps.prefs().getString("key_web_to_app_path", null));
        Steps.login();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Steps.prefs().contains("key_web_to_app_path"));
        Steps.idleFor();
        assertWebPage("https://app.example/a");

        // A path written straight into preferences also opens, with webview_type 1; the third
        // start opens nothing because the key was consumed.
        Steps.prefs().edit().putString("key_web_to_app_path", "https://app.example/b").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Steps.idleFor();
        Intent web = Steps.next();
        assertEquals("https://app.example/b", web.getStringExtra("web_url"));
        assertEquals(1, web.getIntExtra("webview_type", 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        Steps.idleFor();
        assertNull(Steps.next());
    }

    @Test
    public void mainPageDispatchesPushStartsServicesAsksForUnreadMessagesAndChecksUpdate() throws Exception {
        Steps.login();
        List<String> messageCenter = Steps.dart("com.baidu.MessageCenter");
        PushMsg msg = new PushMsg();
        // Open type 5 with a JSON payload holding a url opens a web page at that url.
        msg.openType = 5;
        msg.openPayload = "{\"url\":\"https://app.example/push\"}";
        Bundle push = new Bundle();
        push.putParcelable("msg", msg);
        Intent main = launch(new Intent().putExtra("pushBundle", push));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        try (MockWebServer updates = new MockWebServer()) {
            // The update URL is read from this system property. It is cleared in finally so later
            // tests do not reach a closed server. The "/update?" prefix shows that the check adds
            // query parameters.
            System.setProperty("clientupdate.url", updates.url("/update").toString());
            Robolectric.buildActivity(MainActivity.class, main).setup();
            assertTrue(updates.takeRequest(10, TimeUnit.SECONDS).getPath().startsWith("/update?"));
        } finally {
            System.clearProperty("clientupdate.url");
        }
        assertWebPage("https://app.example/push");
        // Push work is started with the API key recorded under startWork.
        assertEquals("push_api_key", PushManager.RECORDED.get("startWork"));
        assertEquals(true, StatService.settings.get("started"));
        assertEquals("[requestUnreadMessage null]", messageCenter.toString());
    }
}
