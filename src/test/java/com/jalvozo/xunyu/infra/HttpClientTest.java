package com.jalvozo.xunyu.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvozo.xunyu.http.AppRequest;
import com.jalvozo.xunyu.http.HttpClient;
import com.jalvozo.xunyu.http.Response;
import com.jalvozo.xunyu.http.ResponseCallback;
import com.jalvozo.xunyu.utils.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    private final ResponseCallback<String> callback = new ResponseCallback<String>() {
        @Override
        public void onError(int status, Throwable e) {
            answers.add(status + " " + e.getClass().getSimpleName());
        }

        @Override
        public void onSuccess(Response<String> response) {
            answers.add(response.getBody());
        }
    };

    @Before
    public void start() throws IOException {
        server.start();
        HttpClient.baseUrl = server.url("/").toString();
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private RecordedRequest post(String url, ResponseCallback<String> cb) throws InterruptedException {
        AppRequest<String> request = new AppRequest<>(String.class, url, cb);
        request.setBodyJson("{\"a\":1}");
        HttpClient.getInstance().post(request);
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    private Object answer() throws InterruptedException {
        return answers.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void postSendsJsonWithUserAgentAndCookiesAndDeliversTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("ok").addHeader("Set-Cookie", "BDUSS=abc; Path=/"));
        RecordedRequest first = post("/device_service/v1/bind", callback);
        assertEquals("POST", first.getMethod());
        assertEquals("/device_service/v1/bind", first.getPath());
        assertEquals("{\"a\":1}", first.getBody().readUtf8());
        assertTrue(first.getHeader("Content-Type").startsWith("application/json"));
        assertTrue(first.getHeader("User-Agent").contains(" xunyuapp/1.0.0 build/"));
        assertNull(first.getHeader("Cookie"));
        assertEquals("ok", answer());

        // a full url of the app server goes to the setting's host, with the cookie it set
        server.enqueue(new MockResponse().setResponseCode(500).setBody("no"));
        RecordedRequest second = post("https://appserver.example/appserver/gateway/app/v1?x=1", callback);
        assertEquals("/appserver/gateway/app/v1?x=1", second.getPath());
        assertEquals("BDUSS=abc", second.getHeader("Cookie"));
        assertEquals("500 IOException", answer());

        server.enqueue(new MockResponse().setBody("ignored"));
        assertEquals("/device_service/v1/none", post("/device_service/v1/none", null).getPath());
    }

    @Test
    public void failedConnectionReachesOnErrorWithItsException() throws Exception {
        server.shutdown();
        assertNull(post("/device_service/v1/x", callback));
        assertEquals("0 ConnectException", answer());
    }

    @Test
    public void requestLinesAreLoggedOnlyInADebuggableApp() throws Exception {
        server.enqueue(new MockResponse().setBody("1"));
        server.enqueue(new MockResponse().setBody("2"));
        post("/p", callback);
        assertEquals("1", answer());
        assertTrue(ShadowLog.getLogsForTag("HttpLogInfo").isEmpty());
        assertFalse(SystemUtils.isDebuggable());
        Field debuggable = SystemUtils.class.getDeclaredField("debuggable");
        debuggable.setAccessible(true);
        debuggable.set(null, true);
        try {
            post("/p", callback);
            assertEquals("2", answer());
            assertTrue(ShadowLog.getLogsForTag("HttpLogInfo").get(0).msg.startsWith("--> POST " + server.url("/p")));
        } finally {
            debuggable.set(null, false);
        }
    }
}
