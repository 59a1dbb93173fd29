/*
 * Drives the protocol-and-login screen as on a fresh install, building a new screen for each test
 * with account state and CrabSDK settings reset. The checkbox toggles the login button's
 * enablement and look, the two links in the protocol text open web pages, and skip stores only the
 * agreement. Login after agreeing stores the flag, sets up the gated SDKs, signs in by SMS, tells
 * Dart, and opens the main page; without a pending account the login fails and the screen stays. A
 * signed-in user opening the screen is passed straight on.
 */
package com.jalvozo.xunyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.mobstat.StatService;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccountManager;
import com.jalvozo.xunyu.LoginProtocolActivity;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.http.HttpClient;
import com.jalvozo.xunyu.push.PushManager;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class LoginProtocolTest {
    private LoginProtocolActivity screen;

    @Before
    public void freshInstall() {
        SapiAccountManager.reset();
        // Cleared here so the emptiness asserted after skip reflects only this test.
        CrabSDK.settings.clear();
        screen = Robolectric.buildActivity(LoginProtocolActivity.class).setup().get();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void checkboxLinksAndSkip() {
        Button login = screen.findViewById(R.id.btLogin);
        // The first tap checks the box: the button enables, gets its selected colour, and shows
        // the selected drawable, which is compared by constant state because each getDrawable call
        // returns a new instance.
        tap(R.id.rbProtocol);
        assertTrue(login.isEnabled());
        assertEquals(Color.parseColor("#7B0505"), login.getCurrentTextColor());
        assertEquals(screen.getDrawable(R.drawable.app_guide_login_selected).getConstantState(), login.getBackground().getConstantState());
        // The second tap unchecks it, returning the button to disabled and the default colour.
        tap(R.id.rbProtocol);
        assertFalse(login.isEnabled());
        assertEquals(screen.getColor(R.color.colorGuideLoginBtn), login.getCurrentTextColor());

        // Offsets 4 and 9 each fall inside one link of the protocol text; the span found there
        // must cover exactly the given title.
        assertLink(4, "用户协议", "7d726ff4-adcc-46ca-bf0a-950098eef869");
        assertLink(9, "隐私协议", "2a19633f-9add-4a5b-905a-1a7bedc9dd13");

        // Skip stores the agreement as the only preference, starts nothing, keeps the screen open
        // and does not configure CrabSDK.
        tap(R.id.tv_skip);
        assertEquals("{key_user_protocol_agreed=true}", Steps.prefs().getAll().toString());
        assertNull(Steps.next());
        assertFalse(screen.isFinishing());
        assertTrue(CrabSDK.settings.isEmpty());
    }

    /**
     * Takes the first ClickableSpan covering the character at start, clicks it, and expects a web
     * page whose URL ends with the given id and whose title extra matches the link text.
     */
    private void assertLink(int start, String title, String id) {
        TextView view = screen.findViewById(R.id.tvProtocol);
        Spanned text = (Spanned) view.getText();
        ClickableSpan link = text.getSpans(start, start + 1, ClickableSpan.class)[0];
        assertEquals(title, text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(view);
        Intent web = Steps.next();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/webssr/protocol?id=" + id, web.getStringExtra("web_url"));
        assertEquals(title, web.getStringExtra("webview_title"));
    }

    @Test
    public void loginAgreesSetsUpSdksSignsInAndOpensMainPage() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Two answers are queued: one for the bind before login, taken at once so the later
            // takeRequest gets the request sent after login.
            server.enqueue(new MockResponse().setBody("{}"));
            server.enqueue(new MockResponse().setBody("{}"));
            HttpClient.baseUrl = server.url("/").toString();
            PushManager.getInstance().bindPush("channel-1");
            server.takeRequest();
            List<String> dart = Steps.dart("com.baidu.FlutterDataChannel");
            // A pending account lets the login tap succeed; the failed-login test sets none.
            SapiAccountManager.setPendingAccount(Steps.account());
            tap(R.id.rbProtocol);
            tap(R.id.btLogin);

            assertTrue(Steps.prefs().getBoolean("key_user_protocol_agreed", false));
            assertTrue(SapiAccountManager.getInstance().getConfignation().agreeDangerousProtocol);
            assertEquals(true, StatService.settings.get("authorized"));
            assertEquals("YOUR_CRAB_APP_KEY", CrabSDK.settings.get("appKey"));
            assertEquals("extra_login_with_sms", PassportSDK.getInstance().loginDTO.loginType);
            assertTrue(SapiAccountManager.getInstance().isLogin());
            assertTrue(screen.isFinishing());
            // Dart receives one "login" call carrying the new session's BDUSS.
            assertEquals("[login {data=bduss-1}]", dart.toString());
            assertEquals(MainActivity.class.getName(), Steps.nextName());
            // The request after login carries the channel id given to bindPush before login.
            assertTrue(server.takeRequest().getBody().readUtf8().contains("\"channel_id\":\"channel-1\""));
        }
    }

    @Test
    public void failedLoginKeepsScreenAndStoresOnlyAgreement() {
        // No pending account is set, so the login does not complete, while the agreement is still
        // stored.
        tap(R.id.rbProtocol);
        tap(R.id.btLogin);
        assertFalse(screen.isFinishing());
        assertFalse(SapiAccountManager.getInstance().isLogin());
        assertNull(Steps.next());
        assertEquals("{key_user_protocol_agreed=true}", Steps.prefs().getAll().toString());
    }

    @Test
    public void loggedInUserGoesOnToMainPage() {
        Steps.login();
        // A screen opened on a signed-in session finishes itself and starts MainActivity.
        LoginProtocolActivity again = Robolectric.buildActivity(LoginProtocolActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), Steps.nextName());
    }
}
