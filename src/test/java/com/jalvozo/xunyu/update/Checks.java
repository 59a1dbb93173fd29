package com.jalvozo.xunyu.update;

import static com.jalvozo.xunyu.push.Harness.idle;
import static com.jalvozo.xunyu.push.Harness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.plugin.common.MethodChannel;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Plays the update server and the Flutter side for the update tests. */
final class Checks {
    /** An answer for version 2.0.0 (12 MB, changelog "fixes") whose file the server serves at /xunyu.apk. */
    static String answer(MockWebServer server, String status, String force, String size, String rule) {
        return "{\"update\":{\"status\":\"" + status + "\",\"is_force_update\":\"" + force + "\",\"version_name\":\"2.0.0\","
                + "\"changelog\":\"fixes\",\"size\":\"" + size + "\",\"download_url\":\"" + server.url("/xunyu.apk") + "\"},"
                + "\"rule\":{" + rule + "}}";
    }

    /** UpdateManager.checkUpdate(activity) with the server answering response; back once the answer was handled. */
    static RecordedRequest check(MockWebServer server, Activity activity, MockResponse response) throws Exception {
        server.enqueue(response);
        System.setProperty("clientupdate.url", server.url("/check").toString());
        idle();
        UpdateManager.getInstance().checkUpdate(activity);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        return request;
    }

    /** What the app's data channel answers Dart's call of method. */
    static Object fromDart(String method) {
        Object[] answer = new Object[1];
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger().invokeFromDart(
                "com.baidu.FlutterDataChannel", method, null, new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    public void error(String code, String message, Object details) {
                    }

                    public void notImplemented() {
                    }
                });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return answer[0];
    }
}
