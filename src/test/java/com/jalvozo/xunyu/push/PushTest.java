/*
 * Drives push handling end to end under Robolectric: push SDK startup, bind and unbind reports to
 * the device service, notification-click routing and the notification-permission guide. Clicks go
 * through PushMessageReceiver.onNotificationClicked and the intent started next is read with
 * Harness.next, which first idles the main looper. Each test starts with an empty activity stack,
 * and tests that need a foreground activity add one with Harness.top, because routing differs with
 * and without one. The SDK's RECORDED map, a MockWebServer and shadowed system services supply
 * what the assertions read.
 */
package com.jalvozo.xunyu.push;

import static com.jalvozo.xunyu.push.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.provider.Settings;
import android.view.*;

import com.baidu.android.common.util.DeviceId;
import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.*;
import com.jalvozo.xunyu.event.PlaceholderEvent;
import com.jalvozo.xunyu.flutter.SplashFlutterActivity;
import com.jalvozo.xunyu.http.HttpClient;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import okhttp3.mockwebserver.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * open_type 5 with open_payload as an escaped JSON string carrying the url and full_screen 1.
     */
    private static final String WEB = "{\"open_type\":5,\"open_payload\":\"{\\\"url\\\":\\\"https://a.example/p\\\",\\\"full_screen\\\":1}\"}";
    /**
     * Preference key holding when the permission guide was last shown.
     */
    private static final String SHOWN_AT = "key_show_persmission_from_time";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noActivity() {
        // Activities left tracked by an earlier test would make the app look foregrounded and
        // change click routing.
        ActivityLifecycleManager.getInstance().clearStack();
    }

    private Intent click(String customContent) {
        new PushMessageReceiver().onNotificationClicked(app, "title", "desc", customContent);
        // Null when the click started no activity.
        return next();
    }

    private static String payload(int type, String payload) {
        // Escapes the inner JSON into a string, e.g. payload(5, {"url":"x"}) gives
        // {"open_type":5,"open_payload":"{\"url\":\"x\"}"}.
        return "{\"open_type\":" + type + ",\"open_payload\":\"" + payload.replace("\"", "\\\"") + "\"}";
    }

    private Dialog guide() {
        PushManager.getInstance().showPermissionDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be a stale closed one, so null here means the guide was not shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void notifications(int importance) {
        // IMPORTANCE_NONE makes notifications read as turned off.
        shadowOf(app.getSystemService(NotificationManager.class)).setImportance(importance);
    }

    @Test
    public void mainActivityStartsPushWithManifestKeysAndGoesOnWhenItFails() {
        Map<String, String> sdk = com.baidu.android.pushservice.PushManager.RECORDED;
        // Setting up MainActivity starts push with keys taken from the manifest meta-data.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("push_api_key", sdk.get("startWork"));
        assertEquals("true xm_appid xm_appkey", sdk.get("xiaomi"));
        assertEquals("true mz_appid mz_appkey", sdk.get("meizu"));
        assertEquals("true oppo_appkey oppo_appsecret", sdk.get("oppo"));
        sdk.clear();
        // A startWork failure is injected; initialisation is expected to go on and still register
        // vivo.
        com.baidu.android.pushservice.PushManager.startWorkFailure = new IllegalStateException();
        PushInitializer.initPush(main);
        assertEquals("true", sdk.get("vivo"));
        // The failure is static, so it is reset for other tests.
        com.baidu.android.pushservice.PushManager.startWorkFailure = null;
    }

    @Test
    public void bindReportsTheChannelAndUnbindDropsItOnlyAfterABind() throws Exception {
        MockWebServer server = new MockWebServer();
        // One response for the bind report and one for the unbind report.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HttpClient.baseUrl = server.url("/").toString();
        ShadowBuild.setModel("Pixel 7 Pro");
        // The report is expected to carry only the major version: 10 from 10.1.2.
        ShadowBuild.setVersionRelease("10.1.2");
        PushMessageReceiver receiver = new PushMessageReceiver();
        String cuid = "{\"cuid\":\"" + DeviceId.getCUID(app) + "\",";

        // An unbind before any bind must send nothing; otherwise the next request taken would be
        // its disconnect rather than the bind.
        receiver.onUnbind(app, 0, "req");
        receiver.onBind(app, 0, "app1", "user1", "ch-123", "req");
        assertEquals("ch-123", PushManager.getInstance().getChannelId());
        RecordedRequest bind = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/device_service/v1/connectToPushService", bind.getPath());
        // The model is URL-encoded, bind_type is a string and device_token is empty.
        assertEquals(cuid + "\"type\":3,\"app_type\":5,\"app_version\":\"1.0.0\",\"channel_id\":\"ch-123\",\"bind_type\":\"0\","
                + "\"phone_type\":\"Pixel+7+Pro\",\"system_version\":\"10\",\"app_config_version\":\"1\",\"device_token\":\"\"}",
                bind.getBody().readUtf8());
        receiver.onUnbind(app, 0, "req");
        RecordedRequest unbind = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/device_service/v1/disconnectFromPushService", unbind.getPath());
        // The disconnect body carries only cuid, app_type and the channel stored by the bind.
        assertEquals(cuid + "\"app_type\":5,\"channel_id\":\"ch-123\"}", unbind.getBody().readUtf8());
        server.shutdown();
    }

    @Test
    public void clickWithNoActivityGoesThroughSplashAndMainDispatchesIt() {
        List<String> toDart = new ArrayList<>();
        // Records every method sent to Dart on the message-center channel.
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger()
                .setDartHandler("com.baidu.MessageCenter", (call, result) -> toDart.add(call.method));
        Intent splash = click(WEB);
        // A click with no activity asks Dart for the unread count once and goes through the splash
        // screen.
        assertEquals(Collections.singletonList("requestUnreadMessage"), toDart);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Bundle push = splash.getBundleExtra("pushBundle");
        // The splash hands pushBundle to MainActivity, which then dispatches the stored click.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("pushBundle", push)).setup();
        Intent web = next();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://a.example/p", web.getStringExtra("web_url"));
        // full_screen 1 in the payload becomes webview_type 1.
        assertEquals(1, web.getIntExtra("webview_type", -1));
    }

    @Test
    public void clickWithAnActivityDispatchesAtOnceByOpenType() {
        top();
        // open_type 1 opens MainActivity.
        assertEquals(MainActivity.class.getName(), click("{\"open_type\":1}").getComponent().getClassName());
        Intent flutter = click("{\"open_type\":2}");
        assertEquals(SplashFlutterActivity.class.getName(), flutter.getComponent().getClassName());
        // open_type 2 opens the Flutter host on MessageCenterPage.
        assertEquals("MessageCenterPage", flutter.getStringExtra("url"));
        // Without full_screen the web page uses webview_type 0.
        assertEquals(0, click(payload(5, "{\"url\":\"https://a.example/q\"}")).getIntExtra("webview_type", -1));
        // A web payload without url starts nothing.
        assertNull(click(payload(5, "{\"full_screen\":1}")));
        // Type 1000 carries an app-scheme link, which opens the inner link as a web page.
        Intent link = click(payload(1000, "{\"url\":\"xunyuapp://open_link?link=https://b.example\"}"));
        assertEquals("https://b.example", link.getStringExtra("web_url"));
        // Unknown types and malformed JSON start nothing.
        assertNull(click(payload(7, "{\"url\":\"https://a.example\"}")));
        assertNull(click("not json"));
    }

    @Test
    public void onASamsungTheClickGoesThroughPushService() {
        top();
        ShadowBuild.setManufacturer("samsung");
        // On Samsung no activity starts directly; the raw content goes to PushService as push_msg.
        assertNull(click("{\"open_type\":1}"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("{\"open_type\":1}", service.getStringExtra("push_msg"));
        // Running the service's start command performs the usual dispatch.
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void clickInAnotherProcessIsBroadcastAndDispatchedOnlyFromThisPackage() {
        // The current pid is reported as the push SDK's :bdservice_v1 process, so the click is
        // treated as arriving in another process.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":bdservice_v1", android.os.Process.myPid(), null)));
        assertEquals(SplashActivity.class.getName(), click(WEB).getComponent().getClassName());
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // Besides starting the splash, the click is broadcast, restricted to this package.
        assertEquals("com.baidu.android.pushservice.action.Clicked", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());

        MainProcessPushClickRecerver receiver = new MainProcessPushClickRecerver();
        Intent bare = new Intent(sent.getAction()).putExtra("customContent", WEB);
        // Neither a broadcast without click_sender nor one whose PendingIntent was created by
        // another package may start anything.
        receiver.onReceive(app, bare);
        PendingIntent foreign = PendingIntent.getBroadcast(app, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(foreign).setCreatorPackage("com.other.app");
        receiver.onReceive(app, bare.putExtra("click_sender", foreign));
        assertNull(next());
    }

    @Test
    public void guideShowsFullScreenOnceAWeekItsButtonsOrAnEventCloseIt() {
        top();
        // With notifications enabled no guide is shown.
        notifications(NotificationManager.IMPORTANCE_DEFAULT);
        assertNull(guide());
        notifications(NotificationManager.IMPORTANCE_NONE);
        Dialog dialog = guide();
        assertTrue(dialog instanceof NotificationDialog);
        // The guide fills the screen height.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back does not close the guide.
        assertTrue(dialog.isShowing());
        // Showing the guide records the time it was shown.
        assertNotEquals(0L, (long) PreferenceUtils.getPreference(app, SHOWN_AT, 0L));

        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        // OK closes the guide and opens the app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next().getAction());
        // Within a week of the last showing the guide stays hidden.
        assertNull(guide());
        // 604800000 ms is seven days (7 × 24 × 3600 × 1000), enough for the guide to show again.
        PreferenceUtils.putPreference(app, SHOWN_AT, System.currentTimeMillis() - 604800000L);
        dialog = guide();
        // Posting a PlaceholderEvent closes the guide and unregisters it from the bus.
        EventBus.getDefault().post(new PlaceholderEvent());
        assertFalse(dialog.isShowing());
        assertFalse(EventBus.getDefault().isRegistered(dialog));
        guide().findViewById(R.id.cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancel closes the guide without opening settings.
        assertNull(next());
        ShadowBuild.setManufacturer("Meizu");
        PushManager.getInstance().openAppSettings(app);
        // On Meizu the app-settings request uses Meizu's security action.
        assertEquals("com.meizu.safe.security.SHOW_APPSEC", next().getAction());
    }
}
