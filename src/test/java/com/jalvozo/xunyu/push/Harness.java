package com.jalvozo.xunyu.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.update.UpdateManager;

import io.flutter.plugin.common.MethodChannel;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** For the push and update tests. */
public final class Harness {
    /** Waits (not running the main looper) up to 10 s until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Runs the main looper; true, to lead a waitFor condition. */
    public static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    public static Intent next() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets activities earlier tests left tracked; a plain one on top. */
    public static Activity top() {
        ActivityLifecycleManager.getInstance().clearStack();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An update server answer for 2.0.0 (changelog "fixes"). */
    public static MockResponse answer(MockWebServer server, String status, String force, String size, String rule) {
        return new MockResponse().setBody("{\"update\":{\"status\":\"" + status + "\",\"is_force_update\":\"" + force
                + "\",\"version_name\":\"2.0.0\",\"changelog\":\"fixes\",\"size\":\"" + size + "\",\"download_url\":\""
                + server.url("/xunyu.apk") + "\"},\"rule\":{" + rule + "}}");
    }

    /** Checks for an update, the server giving response; back once it was handled. */
    public static RecordedRequest check(MockWebServer server, Activity activity, MockResponse response) throws Exception {
        server.enqueue(response);
        System.setProperty("clientupdate.url", server.url("/check").toString());
        idle();
        UpdateManager.getInstance().checkUpdate(activity);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        return request;
    }

    /** What the app's data channel answers Dart. */
    public static Object fromDart(String method) {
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
