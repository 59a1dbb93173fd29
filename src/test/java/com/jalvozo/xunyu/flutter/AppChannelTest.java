/*
 * Calls the Flutter channels the way Dart would, through the Dart helper, and checks native's
 * answers. The data channel answers header and user agent, the debug flag and the log path, and
 * stores offline log entries as Room rows. It answers unknown methods as not implemented and opens
 * notification settings. The version answers depend on the UpdateManager state after a check
 * against a mock server. showAlert answers action 1 for cancel and 2 for confirm. The exception
 * channel logs one formatted line or errors on wrongly typed arguments. The last test checks the
 * engine wiring of channels, the web view factory, and an EventBus registration that a Dart
 * restart drops.
 */
package com.jalvozo.xunyu.flutter;

import static com.jalvozo.xunyu.flutter.Dart.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.flutter.plugins.webview.NativeWebviewFactory;
import com.jalvozo.xunyu.update.UpdateDialog;
import com.jalvozo.xunyu.update.UpdateManager;
import com.jalvozo.xunyu.utils.UserAgentUtils;
import com.jalvozo.xunyu.utils.statistics.AppServerInfo;
import com.jalvozo.xunyu.utils.statistics.AppServerLogStore;

import io.flutter.embedding.engine.FlutterEngine;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    private static final String DATA = "com.baidu.FlutterDataChannel";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The stored statistics rows; Room reads off the main thread. */
    private List<AppServerInfo> rows() throws Exception {
        // Blocks on get until the background read returns; each call makes its own single-thread
        // executor.
        return Executors.newSingleThreadExecutor().submit(() -> AppServerLogStore.Companion.getInstance().getAllLogs(app)).get();
    }

    @Test
    public void dataChannelAnswersWhatTheAppKnows() throws Exception {
        String ua = UserAgentUtils.getUserAgent();
        assertEquals(map("User-Agent", ua), Dart.call(DATA, "getHeader", null).data());
        assertEquals(ua, Dart.call(DATA, "getUserAgent", null).data());
        assertEquals(false, Dart.call(DATA, "isDebug", null).data());
        String log = (String) Dart.call(DATA, "getLogFilePath", null).data();
        assertEquals(new File(app.getFilesDir(), "logs/app.log").getPath(), log);
        com.orhanobut.logger.Logger.e("a line for the log file");
        // The log line reaches the file asynchronously, so the test waits until the file is
        // non-empty.
        Dart.await(() -> new File(log).length() > 0);

        assertTrue(Dart.call(DATA, "unknownMethod", null).notImplemented);
        // An entry without "url" is answered with an error whose message is the cast failure,
        // prefixed with the channel name.
        assertEquals("AppChannel: null cannot be cast to non-null type kotlin.String",
                Dart.call(DATA, "gatewayOfflineLog", map("data", map("params", map()))).error);
        // A complete entry answers null and is stored in the background, hence the wait for
        // exactly one row.
        assertNull(Dart.call(DATA, "gatewayOfflineLog",
                map("data", map("url", "/log", "params", map("p", 1), "loggerTags", map("t", "x")))).value);
        Dart.await(() -> rows().size() == 1);
        JSONObject row = new JSONObject(rows().get(0).getLogInfo());
        assertEquals("/log", row.getString("url"));
        assertEquals(1, row.getJSONObject("params").getInt("p"));
        assertEquals("x", row.getJSONObject("loggerTags").getString("t"));

        Dart.call(DATA, "openNotification", null);
        Intent settings = Dart.next();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void versionAnswersFollowTheUpdateCheck() throws Exception {
        // Without a known update, checkUpdate with click shows no dialog.
        Robolectric.buildActivity(SplashFlutterActivity.class).setup();
        assertEquals(map("version", "1.0.0"), Dart.call(DATA, "getPackageInfo", null).data());
        Dart.call(DATA, "checkUpdate", map("click", true));
        assertNull(ShadowDialog.getLatestDialog());

        MockWebServer server = new MockWebServer();
        // Status "1" with is_force_update "0" makes UpdateManager report an update, version 2.0.0.
        server.enqueue(new MockResponse().setBody("{\"update\": {\"status\": \"1\", \"is_force_update\": \"0\", "
                + "\"version_name\": \"2.0.0\", \"changelog\": \"new\", \"size\": \"1 MB\"}}"));
        System.setProperty("clientupdate.url", server.url("/update").toString());
        UpdateManager.getInstance().checkUpdate(app);
        Dart.await(() -> UpdateManager.getInstance().hasUpdate());
        server.shutdown();

        // Once the update is known, the version answer changes from "1.0.0" to ".1.0.0", as
        // asserted.
        assertEquals(map("version", ".1.0.0"), Dart.call(DATA, "getPackageInfo", null).data());
        Dart answer = Dart.call(DATA, "getNewVersion", null);
        // getNewVersion answers after 800 ms: still null at 799 ms and true one millisecond later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertNull(answer.value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(true, answer.data());
        Dart.call(DATA, "checkUpdate", map("click", true));
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }

    /**
     * Clicks a button of the latest dialog and drains the main looper so the answer posted back to
     * Dart runs.
     */
    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showAlertAnswersTheButtonTapped() {
        Map<String, Object> alert = map("title", "T", "message", "M", "confirm", "OK", "cancel", "No");
        // The call is made before any activity exists; the dialog is checked only once a screen is
        // set up and 200 ms have passed.
        Dart cancelled = Dart.call(DATA, "showAlert", alert);
        Robolectric.buildActivity(SplashFlutterActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(map("action", 1), cancelled.data());

        Dart confirmed = Dart.call(DATA, "showAlert", alert);
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(map("action", 2), confirmed.data());
    }

    @Test
    public void dartErrorIsReported() {
        // Cleared so that index 0 holds this call's line.
        Dart.LOGS.clear();
        Dart answer = Dart.call("com.baidu.FlutterExceptionChannel", "uploadException",
                map("time", 1L, "page", "P", "message", "boom", "stackTrace", "at main"));
        assertEquals(true, answer.value);
        // The line joins page, time and message, then the stack trace after a newline.
        assertEquals("FlutterException: Flutter error on page P at 1: boom\nat main", Dart.LOGS.get(0));
        // A string time makes the channel answer an error that starts with its own name and the
        // cast failure.
        assertTrue(Dart.call("com.baidu.FlutterExceptionChannel", "uploadException", map("time", "1")).error
                .startsWith("FlutterExceptionChannel: class java.lang.String cannot be cast"));
    }

    @Test
    public void engineStartSetsUpChannelsListenerAndWebViewPlugin() {
        FlutterEngine engine = FlutterBoost.instance().getEngine();
        FlutterChannelRegistry registry = FlutterChannelRegistry.Companion.getInstance();
        AppChannelHandler appChannel = registry.getChannel(DATA);
        assertTrue(registry.getChannel("com.baidu.FlutterExceptionChannel") instanceof FlutterExceptionChannel);
        assertTrue(registry.getChannel("com.baidu.MessageCenter") instanceof MessageCenterChannel);
        assertTrue(engine.getPlatformViewRegistry().getFactory("com.jalvozo.flutter_webview") instanceof NativeWebviewFactory);
        assertTrue(EventBus.getDefault().isRegistered(appChannel));
        // Restarting Dart unregisters the data channel from EventBus.
        engine.restartDart();
        assertFalse(EventBus.getDefault().isRegistered(appChannel));
    }
}
