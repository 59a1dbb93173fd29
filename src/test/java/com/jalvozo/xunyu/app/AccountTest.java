/*
 * Exercises the signed-in session from every side the app exposes it. Each test starts as a user
 * who has agreed to the protocol, so the application's agreement-gated set-up has run before the
 * test body. Login goes through the Steps helper. The session is then checked through the answers
 * Dart gets on the data channel, the BDUSS cookie on web pages and app-server requests, and the
 * logout paths. A confirmed dialog and a server answer with status 2 both end in the same state,
 * checked by one shared assertion.
 */
package com.jalvozo.xunyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.LoginProtocolActivity;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.account.UserManager;
import com.jalvozo.xunyu.http.AppRequest;
import com.jalvozo.xunyu.http.HttpClient;
import com.jalvozo.xunyu.http.Response;
import com.jalvozo.xunyu.http.ResponseCallback;
import com.jalvozo.xunyu.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** An agreed user's start: the agreement-gated set-up runs. */
    @Before
    public void agreed() throws Exception {
        // Starts every test from a reset account manager, so the signed-out answers asserted first
        // begin from no session.
        SapiAccountManager.reset();
        // Needed before anything started through a route, such as the protocol page opened on
        // logout, so Steps.next finds it in this test's application.
        Steps.routeFromThisApp();
        // Written with commit before initialize runs, so the flag is already stored when the gated
        // set-up is decided.
        Steps.prefs().edit().putBoolean("key_user_protocol_agreed", true).commit();
        BaseApplication.Companion.getOnCreateProxy().initialize();
    }

    @Test
    public void accountDataAnswersFromTheSession() {
        // While signed out, getPassUserInfo answers with the error code AppChannel rather than an
        // empty map.
        assertEquals("{data=false}", Steps.ask("isLogin"));
        assertEquals("{data=null}", Steps.ask("getBduss"));
        assertEquals("error AppChannel", Steps.ask("getPassUserInfo"));
        Steps.login();
        UserManager users = UserManager.getInstance();
        assertTrue(users.isLoggedIn());
        assertEquals("bduss-1", users.getBduss());
        // One sync writes the same cookie for both the web page host and the app server's base
        // URL, as the next two asserts show.
        users.syncBdussToCookie();
        assertEquals("BDUSS=bduss-1", CookieManager.getInstance().getCookie("https://app.example/page"));
        assertEquals("BDUSS=bduss-1", CookieManager.getInstance().getCookie(HttpClient.baseUrl + "/x"));
        assertEquals("{data=true}", Steps.ask("isLogin"));
        assertEquals("{data=bduss-1}", Steps.ask("getBduss"));
        // The user info map is built from the account's displayname and its portrait, which is
        // answered under the key avatar.
        assertEquals("{data={displayname=Lily, avatar=https://img.example/lily.png}}", Steps.ask("getPassUserInfo"));
    }

    /**
     * Dart's logOut call opens a confirm dialog; after the tap, the main looper is drained so any
     * logout work posted there finishes before the asserts.
     */
    private static void tapLogoutDialog(int button) {
        Steps.ask("logOut");
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Steps.idle();
    }

    /**
     * getBoolean with default true returns false only if the agreement key is stored as false, so
     * logout must clear the flag, not remove it. "[logout null]" is a single call to Dart with no
     * arguments.
     */
    private static void assertLoggedOut(Activity shown, List<String> dart) {
        assertFalse(SapiAccountManager.getInstance().isLogin());
        assertFalse(Steps.prefs().getBoolean("key_user_protocol_agreed", true));
        assertTrue(shown.isFinishing());
        assertEquals("[logout null]", dart.toString());
        assertEquals(LoginProtocolActivity.class.getName(), Steps.nextName());
    }

    @Test
    public void logOutFromDataChannelAfterConfirming() {
        Steps.login();
        List<String> dart = Steps.dart("com.baidu.FlutterDataChannel");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancelling first must leave the session in place; only the positive button logs out.
        tapLogoutDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SapiAccountManager.getInstance().isLogin());
        tapLogoutDialog(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut(main, dart);
    }

    @Test
    public void answerWithStatus2LogsOutOthersChangeNothing() throws Exception {
        Steps.login();
        List<String> dart = Steps.dart("com.baidu.FlutterDataChannel");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (MockWebServer server = new MockWebServer()) {
            // Points app-server requests at the mock server so each queued body below becomes the
            // answer to the post.
            HttpClient.baseUrl = server.url("/").toString();
            // Bodies in order: status 0 and a non-JSON body must each leave the session, which the
            // loop's first assert rechecks, and only status 2 logs out.
            for (String body : new String[] {"{\"status\":0}", "not json", "{\"status\":2}"}) {
                assertTrue(SapiAccountManager.getInstance().isLogin());
                server.enqueue(new MockResponse().setBody(body));
                // The post answers off the main thread, so the latch waits up to ten seconds for
                // either callback, then the looper is drained to run logout steps posted to the
                // main thread.
                CountDownLatch answered = new CountDownLatch(1);
                HttpClient.getInstance().post(new AppRequest<>(String.class, "/device_service/v1/x", new ResponseCallback<String>() {
                    @Override
                    public void onError(int status, Throwable e) {
                        answered.countDown();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        answered.countDown();
                    }
                }));
                assertTrue(answered.await(10, TimeUnit.SECONDS));
                Steps.idle();
            }
        }
        assertLoggedOut(main, dart);
    }

    /**
     * Queues an empty answer so the push bind completes, then returns the Cookie header the server
     * recorded, or null when the request carried none.
     */
    private static String bindPushCookie(MockWebServer server) throws Exception {
        server.enqueue(new MockResponse());
        PushManager.getInstance().bindPush("ch-1");
        return server.takeRequest(5, TimeUnit.SECONDS).getHeader("Cookie");
    }

    @Test
    public void appServerRequestsCarryTheSessionsBduss() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            HttpClient.baseUrl = server.url("/").toString();
            Steps.login();
            assertEquals("BDUSS=bduss-1", bindPushCookie(server));
            // After logout(false) the request carries no Cookie header at all, and after a new
            // login it carries the new account's BDUSS, not the first one's.
            UserManager.getInstance().logout(false);
            assertNull(bindPushCookie(server));
            SapiAccount anna = Steps.account();
            anna.bduss = "bduss-anna";
            Steps.login(anna);
            assertEquals("BDUSS=bduss-anna", bindPushCookie(server));
        }
    }

    @Test
    public void loginStatusChangeToastsAndWebPageHandOffOpensMainPage() {
        // With no session the status-change callback shows no toast; after login the toast uses
        // the username "lily", not the display name.
        SapiAccountManager.getGlobalCallback().onLoginStatusChange();
        assertNull(ShadowToast.getTextOfLatestToast());
        Steps.login();
        SapiAccountManager.getGlobalCallback().onLoginStatusChange();
        assertEquals("帐号已切换lily", ShadowToast.getTextOfLatestToast());
        // Handing a web page URL to the check listener starts MainActivity with
        // FLAG_ACTIVITY_NEW_TASK set.
        SapiAccountManager.getCheckUrlIsAvailableListener().handleWebPageUrl("https://app.example/c");
        Intent main = Steps.next();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
