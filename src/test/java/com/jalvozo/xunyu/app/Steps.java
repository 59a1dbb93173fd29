package com.jalvozo.xunyu.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccount;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;
import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.plugin.common.MethodChannel;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the app tests: the session, the Dart side of a channel, started activities, preferences. */
final class Steps {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** ARouter starts pages from the Application it was first set up with: one per JVM, so point it at this test's. */
    static void routeFromThisApp() throws ReflectiveOperationException {
        java.lang.reflect.Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main thread has due within the next second. */
    static void idleFor() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The next activity started, or null. */
    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextName() {
        Intent intent = next();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("com.baidu.duer.superapp", 0);
    }

    /** The account the next login signs in. */
    static SapiAccount account() {
        SapiAccount account = new SapiAccount();
        account.bduss = "bduss-1";
        account.username = "lily";
        account.displayname = "Lily";
        account.portrait = "https://img.example/lily.png";
        return account;
    }

    /** Signs in through the account SDK stand-in, as a finished login page would. */
    static void login() {
        login(account());
    }

    static void login(SapiAccount account) {
        SapiAccountManager.setPendingAccount(account);
        PassportSDK.getInstance().startLogin(app(), new WebAuthListener() {
            @Override
            public void onSuccess(WebAuthResult result) {}

            @Override
            public void onFailure(WebAuthResult result) {}
        }, new WebLoginDTO());
    }

    /** Plays the Dart side of channel: every call native sends there is recorded as "method arguments". */
    static List<String> dart(String channel) {
        List<String> calls = new ArrayList<>();
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger()
                .setDartHandler(channel, (call, result) -> calls.add(call.method + " " + call.arguments));
        return calls;
    }

    /** Calls method on the data channel as Dart would: its answer as text, "error CODE" for an error. */
    static String ask(String method) {
        String[] answer = {null};
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger()
                .invokeFromDart("com.baidu.FlutterDataChannel", method, null, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = String.valueOf(result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = "error " + code;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        return answer[0];
    }
}
