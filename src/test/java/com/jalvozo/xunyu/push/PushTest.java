package com.jalvozo.xunyu.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.baidu.android.common.util.DeviceId;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.http.HttpClient;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void mainActivityStartsPushWithManifestKeysAndGoesOnWhenItFails() {
        Map<String, String> sdk = com.baidu.android.pushservice.PushManager.RECORDED;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("push_api_key", sdk.get("startWork"));
        assertEquals("true xm_appid xm_appkey", sdk.get("xiaomi"));
        assertEquals("true mz_appid mz_appkey", sdk.get("meizu"));
        assertEquals("true oppo_appkey oppo_appsecret", sdk.get("oppo"));

        sdk.clear();
        com.baidu.android.pushservice.PushManager.startWorkFailure = new IllegalStateException("no service");
        PushInitializer.initPush(main);
        assertNull(sdk.get("startWork"));
        assertEquals("true", sdk.get("vivo"));
    }

    @Test
    public void bindReportsTheChannelAndUnbindDropsItOnlyAfterABind() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HttpClient.baseUrl = server.url("/").toString();
        ShadowBuild.setModel("Pixel 7 Pro");
        ShadowBuild.setVersionRelease("10.1.2");
        PushMessageReceiver receiver = new PushMessageReceiver();
        String cuid = DeviceId.getCUID(app);

        receiver.onUnbind(app, 0, "req");
        receiver.onBind(app, 0, "app1", "user1", "ch-123", "req");
        assertEquals("ch-123", PushManager.getInstance().getChannelId());
        RecordedRequest bind = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/device_service/v1/connectToPushService", bind.getPath());
        assertEquals("{\"cuid\":\"" + cuid + "\",\"type\":3,\"app_type\":5,\"app_version\":\"1.0.0\","
                + "\"channel_id\":\"ch-123\",\"bind_type\":\"0\",\"phone_type\":\"Pixel+7+Pro\",\"system_version\":\"10\","
                + "\"app_config_version\":\"1\",\"device_token\":\"\"}", bind.getBody().readUtf8());

        receiver.onUnbind(app, 0, "req");
        RecordedRequest unbind = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/device_service/v1/disconnectFromPushService", unbind.getPath());
        assertEquals("{\"cuid\":\"" + cuid + "\",\"app_type\":5,\"channel_id\":\"ch-123\"}", unbind.getBody().readUtf8());
        assertEquals(2, server.getRequestCount());
        server.shutdown();
    }
}
