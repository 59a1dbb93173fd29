/*
 * Plays Dart's side of Flutter channels in tests and reads which activities the app started.
 * `call` sends a method through the FlutterBoost engine's messenger as if it came from Dart. The
 * `Dart` instance it returns is the MethodChannel.Result, so it keeps the success value, the error
 * text or the notImplemented flag. The static block sends every Logger line into LOGS, which all
 * tests in the JVM share, so tests clear it before checking it. `next`, `assertWeb` and
 * `assertPage` idle the main looper and each consumes the next started intent, so their order must
 * match the order of the starts.
 */
package com.jalvozo.xunyu.flutter;

import static com.idlefish.flutterboost.containers.FlutterBoostActivity.EXTRA_URL;
import static com.idlefish.flutterboost.containers.FlutterBoostActivity.EXTRA_URL_PARAMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;

import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side: calls a channel as Dart would and keeps the answer; reads what was started. */
public class Dart implements MethodChannel.Result {
    /**
     * Set by success. It stays null until an answer comes, and also stays null when the handler
     * answers with null.
     */
    public Object value;
    /**
     * Holds "code: message"; the error details are dropped.
     */
    public String error;
    public boolean notImplemented;
    /** What the app logged through Logger, as "tag: message". */
    public static final List<String> LOGS = new ArrayList<>();

    static {
        // Added once, when the class loads. The adapter accepts every priority and tag.
        Logger.addLogAdapter(new LogAdapter() {
            public boolean isLoggable(int priority, String tag) {
                return true;
            }

            public void log(int priority, String tag, String message) {
                LOGS.add(tag + ": " + message);
            }
        });
    }

    public static Dart call(String channel, String method, Object args) {
        Dart answer = new Dart();
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger()
                .invokeFromDart(channel, method, args, answer);
        return answer;
    }

    /** The "data" of a {"data": ...} answer. */
    public Object data() {
        // Throws ClassCastException when the answer is not a map, and gives null when the map has
        // no "data" key.
        return ((Map<?, ?>) value).get("data");
    }

    /** ARouter keeps the Application of the JVM's first test: point it at this test's one. */
    public static void routeHere() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("com.alibaba.android.arouter.launcher._ARouter"), "mContext",
                RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the arguments as key, value pairs: map("k", "v") gives {k=v}. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
     * key keeps its last value.
     */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static Intent assertWeb(String url, int type) {
        // Consumes one started intent. When nothing was started, this fails with a
        // NullPointerException on getComponent rather than with an assertion.
        Intent intent = next();
        assertEquals(CommonWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("web_url"));
        // The default of -1 makes a missing type fail, unless the caller expects -1.
        assertEquals(type, intent.getIntExtra("webview_type", -1));
        return intent;
    }

    public static void assertPage(String page, Object params) {
        Intent intent = next();
        assertEquals(SplashFlutterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra(EXTRA_URL));
        // Compared with equals, so any map with the same entries matches; passing null params
        // expects no extra at all.
        assertEquals(params, intent.getSerializableExtra(EXTRA_URL_PARAMS));
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 250 rounds of 20 ms give the 5 s bound. The condition is checked before each round, so
        // one that already holds returns at once.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails here instead of passing silently.
        assertTrue(condition.call());
    }

    public static Intent next() {
        // Idling first lets starts posted to the main thread run. Returns null once no started
        // intent is left.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public void success(Object result) {
        value = result;
    }

    public void error(String errorCode, String errorMessage, Object errorDetails) {
        error = errorCode + ": " + errorMessage;
    }

    public void notImplemented() {
        notImplemented = true;
    }
}
