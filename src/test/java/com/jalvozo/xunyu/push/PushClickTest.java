package com.jalvozo.xunyu.push;

import static com.jalvozo.xunyu.push.Harness.idle;
import static com.jalvozo.xunyu.push.Harness.next;
import static com.jalvozo.xunyu.push.Harness.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.idlefish.flutterboost.FlutterBoost;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.SplashActivity;
import com.jalvozo.xunyu.flutter.SplashFlutterActivity;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushClickTest {
    private static final String WEB = "{\"open_type\":5,\"open_payload\":\"{\\\"url\\\":\\\"https://a.example/p\\\",\\\"full_screen\\\":1}\"}";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noActivity() {
        ActivityLifecycleManager.getInstance().clearStack();
    }

    private Intent click(String customContent) {
        new PushMessageReceiver().onNotificationClicked(app, "title", "desc", customContent);
        return next();
    }

    private static String payload(int type, String payload) {
        return "{\"open_type\":" + type + ",\"open_payload\":\"" + payload.replace("\"", "\\\"") + "\"}";
    }

    @Test
    public void clickWithNoActivityGoesThroughSplashAndMainDispatchesIt() {
        List<String> toDart = new ArrayList<>();
        FlutterBoost.instance().getEngine().getDartExecutor().getBinaryMessenger()
                .setDartHandler("com.baidu.MessageCenter", (call, result) -> toDart.add(call.method));
        Intent splash = click(WEB);
        assertEquals(Collections.singletonList("requestUnreadMessage"), toDart);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Bundle push = splash.getBundleExtra("pushBundle");
        assertEquals(5, ((PushMsg) push.getParcelable("msg")).openType);

        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("pushBundle", push)).setup();
        Intent web = next();
        assertEquals(CommonWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://a.example/p", web.getStringExtra("web_url"));
        assertEquals(1, web.getIntExtra("webview_type", -1));
    }

    @Test
    public void clickWithAnActivityDispatchesAtOnceByOpenType() {
        top();
        assertEquals(MainActivity.class.getName(), click("{\"open_type\":1}").getComponent().getClassName());
        Intent flutter = click("{\"open_type\":2}");
        assertEquals(SplashFlutterActivity.class.getName(), flutter.getComponent().getClassName());
        assertEquals("MessageCenterPage", flutter.getStringExtra("url"));
        assertEquals(0, click(payload(5, "{\"url\":\"https://a.example/q\"}")).getIntExtra("webview_type", -1));
        assertNull(click(payload(5, "{\"full_screen\":1}")));
        Intent link = click(payload(1000, "{\"url\":\"xunyuapp://open_link?link=https://b.example\"}"));
        assertEquals(CommonWebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://b.example", link.getStringExtra("web_url"));
        assertNull(click(payload(7, "{\"url\":\"https://a.example\"}")));
        assertNull(click("not json"));
    }

    @Test
    public void onASamsungTheClickGoesThroughPushService() {
        top();
        ShadowBuild.setManufacturer("samsung");
        assertNull(click("{\"open_type\":1}"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("{\"open_type\":1}", service.getStringExtra("push_msg"));
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void clickInAnotherProcessIsBroadcastAndDispatchedOnlyFromThisPackage() {
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":bdservice_v1", android.os.Process.myPid(), null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        assertEquals(SplashActivity.class.getName(), click(WEB).getComponent().getClassName());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.baidu.android.pushservice.action.Clicked", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());

        MainProcessPushClickRecerver receiver = new MainProcessPushClickRecerver();
        Intent bare = new Intent(sent.getAction()).putExtra("customContent", WEB);
        receiver.onReceive(app, bare);
        PendingIntent foreign = PendingIntent.getBroadcast(app, 1, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(foreign).setCreatorPackage("com.other.app");
        receiver.onReceive(app, bare.putExtra("click_sender", foreign));
        assertNull(next());
    }
}
