package com.jalvozo.xunyu.flutter;

import static com.idlefish.flutterboost.containers.FlutterBoostActivity.EXTRA_URL;
import static com.idlefish.flutterboost.containers.FlutterBoostActivity.EXTRA_URL_PARAMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.idlefish.flutterboost.FlutterBoost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;

import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side: calls a channel as Dart would and keeps the answer; reads what was started. */
public class Dart implements MethodChannel.Result {
    public Object value;
    public String error;
    public boolean notImplemented;
    /** What the app logged through Logger, as "tag: message". */
    public static final List<String> LOGS = new ArrayList<>();

    static {
        Logger.addLogAdapter(new LogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return true;
            }

            @Override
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
        return ((Map<?, ?>) value).get("data");
    }

    /** ARouter keeps the Application of the JVM's first test: point it at this test's one. */
    public static void routeHere() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(Class.forName("com.alibaba.android.arouter.launcher._ARouter"), "mContext",
                RuntimeEnvironment.getApplication());
    }

    public static void assertPage(String page, Object params) {
        Intent intent = next();
        assertEquals(SplashFlutterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(page, intent.getStringExtra(EXTRA_URL));
        assertEquals(params, intent.getSerializableExtra(EXTRA_URL_PARAMS));
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        error = errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }
}
