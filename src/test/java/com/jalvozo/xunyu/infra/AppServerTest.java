/*
 * Robolectric tests of the app's HTTP client and of the app-server event log kept in a Room
 * database. Each test points HttpClient.baseUrl at a fresh MockWebServer and drops the database
 * singleton, so requests land on the mock and no rows carry over. Callbacks push either the body
 * or "status ExceptionName" into answers, and the tests poll it in order. Room work runs on a
 * background thread through bg and rows. The tests cover headers and cookies, debug-only logging,
 * stored versus direct events, uploads that delete only on success, and migration from schema
 * version 1.
 */
package com.jalvozo.xunyu.infra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.*;

import com.jalvozo.xunyu.http.*;
import com.jalvozo.xunyu.utils.*;
import com.jalvozo.xunyu.utils.statistics.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.*;

import okhttp3.mockwebserver.*;

@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
    /**
     * A new server per test; start binds it and stop shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();
    private final AppServerLogStore store = AppServerLogStore.Companion.getInstance();
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * One queue entry per answer: the body on success, or "status ExceptionName" on error.
     */
    private final ResponseCallback<String> callback = new ResponseCallback<String>() {
        public void onError(int status, Throwable e) { answers.add(status + " " + e.getClass().getSimpleName()); }
        public void onSuccess(Response<String> response) { answers.add(response.getBody()); }
    };

    @Before
    public void start() throws Exception {
        server.start();
        HttpClient.baseUrl = server.url("/").toString();
        ReflectionHelpers.setStaticField(AppServerDatabase.class, "instance", null); // a new app, a new database
    }

    @After
    public void stop() throws Exception { server.shutdown(); }

    private RecordedRequest post(String url, ResponseCallback<String> cb) throws Exception {
        AppRequest<String> request = new AppRequest<>(String.class, url, cb);
        request.setBodyJson("{\"a\":1}");
        HttpClient.getInstance().post(request);
        // Blocks up to 5 s for the server to record the request, and gives null when none arrived.
        return taken();
    }

    private RecordedRequest taken() throws Exception { return server.takeRequest(5, TimeUnit.SECONDS); }

    private static <T> T bg(Callable<T> c) throws Exception { // Room refuses the main thread
        // Each call makes a new single-thread executor and waits for its result. Exceptions come
        // back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(c).get();
    }

    private List<AppServerInfo> rows(String header) throws Exception {
        // A null header reads every row; otherwise only the rows stored under exactly that header
        // string are read.
        return bg(() -> header == null ? store.getAllLogs(app) : store.getLogsByHeader(app, header));
    }

    @Test
    public void postCarriesJsonAgentCookies() throws Exception {
        // The BDUSS cookie set here must come back on the second request.
        server.enqueue(new MockResponse().setBody("ok").addHeader("Set-Cookie", "BDUSS=abc; Path=/"));
        RecordedRequest first = post("/device_service/v1/bind", callback);
        assertEquals("POST /device_service/v1/bind HTTP/1.1 {\"a\":1}", first.getRequestLine() + " " + first.getBody().readUtf8());
        assertTrue(first.getHeader("Content-Type").startsWith("application/json") && first.getHeader("User-Agent").endsWith(" xunyuapp/1.0.0 build/"));
        assertEquals("ok", answers.poll(5, TimeUnit.SECONDS));

        // a full url of the app server goes to the setting's host, with the cookie it set
        server.enqueue(new MockResponse().setResponseCode(500));
        RecordedRequest second = post("https://appserver.example/appserver/gateway/app/v1?x=1", callback);
        assertEquals("/appserver/gateway/app/v1?x=1 BDUSS=abc", second.getPath() + " " + second.getHeader("Cookie"));
        // A 500 reply goes to onError with status 500 and an IOException, not to onSuccess.
        assertEquals("500 IOException", answers.poll(5, TimeUnit.SECONDS));

        server.enqueue(new MockResponse());
        // A null callback still sends the request.
        assertEquals("/device_service/v1/none", post("/device_service/v1/none", null).getPath());
        server.shutdown();
        // With the server down, no request is recorded, so taken() gives null after its 5 s wait.
        // The callback gets status 0 and a ConnectException.
        assertNull(post("/device_service/v1/x", callback));
        assertEquals("0 ConnectException", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void loggedOnlyWhenDebuggable() throws Exception {
        server.enqueue(new MockResponse().setBody("1"));
        server.enqueue(new MockResponse().setBody("2"));
        post("/p", callback);
        assertEquals("1", answers.poll(5, TimeUnit.SECONDS));
        // Logging is off by default in tests, so the first request leaves no HttpLogInfo lines.
        assertFalse(SystemUtils.isDebuggable());
        assertTrue(ShadowLog.getLogsForTag("HttpLogInfo").isEmpty());
        // Once the static flag is set, the next request logs a "--> POST" line with the full URL.
        // The flag is set back at the end.
        ReflectionHelpers.setStaticField(SystemUtils.class, "debuggable", true);
        post("/p", callback);
        assertEquals("2", answers.poll(5, TimeUnit.SECONDS));
        assertTrue(ShadowLog.getLogsForTag("HttpLogInfo").get(0).msg.startsWith("--> POST " + server.url("/p")));
        ReflectionHelpers.setStaticField(SystemUtils.class, "debuggable", false);
    }

    @Test
    public void eventStoredOrPostedDirectly() throws Exception {
        // In seconds, to compare with logTimeStamp within a 5 s margin.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> params = Collections.singletonMap("k", "v"), tags = Collections.singletonMap("t", 1);
        // false stores the event under the current user-agent headers, serialised as JSON; true
        // posts it at once, as the second half shows.
        StatisticsUtil.logAppServerEvent("dueros://a", params, tags, false);
        String header = new JSONObject(HttpHeaderUtils.buildUserAgentHeaders()).toString();
        // The row is written off the calling thread, so the test waits for it.
        Wait.until(() -> rows(header).size() == 1);
        JSONObject log = new JSONObject(rows(header).get(0).getLogInfo());
        assertTrue(Math.abs(log.getLong("logTimeStamp") - now) < 5);
        assertEquals("dueros://a {\"k\":\"v\"} {\"t\":1}", log.get("url") + " " + log.get("params") + " " + log.get("loggerTags"));

        server.enqueue(new MockResponse());
        StatisticsUtil.logAppServerEvent("dueros://c", params, tags, true);
        // The direct post's body holds url, params and loggerTags; org.json escapes the slashes in
        // the url.
        assertEquals("{\"url\":\"dueros:\\/\\/c\",\"params\":{\"k\":\"v\"},\"loggerTags\":{\"t\":1}}", taken().getBody().readUtf8());
        // The pause gives a stray stored row time to appear; the count must stay at 1, the row
        // from the first event.
        Thread.sleep(200);
        assertEquals(1, rows(null).size());
    }

    @Test
    public void uploadDeletesOnlyAfter2xx() throws Exception {
        // Rows stored under this header are uploaded with its entries as request headers, as the
        // failed request below shows.
        String header = "{\"User-Agent\":\"old-agent\",\"X-Tag\":\"7\"}";
        bg(() -> { store.saveLog(app, header, "{}"); store.saveLog(app, header, "{}"); return null; });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the upload sends nothing; the request count checked below is only
        // 1.
        shadowOf(cm).setActiveNetworkInfo(null);
        StatisticsUtil.uploadAppserverLog();
        shadowOf(cm).setActiveNetworkInfo(online);

        server.enqueue(new MockResponse().setResponseCode(500));
        StatisticsUtil.uploadAppserverLog();
        RecordedRequest failed = taken();
        assertEquals(1, server.getRequestCount()); // none while offline
        assertEquals("old-agent 7", failed.getHeader("User-Agent") + " " + failed.getHeader("X-Tag"));
        JSONObject body = new JSONObject(failed.getBody().readUtf8());
        // Both stored log bodies are batched into params.logs as one JSON array string.
        assertEquals("dueros://appserver/offlineLog/batch [{},{}]", body.get("url") + " " + new JSONArray(body.getJSONObject("params").getString("logs")));
        Thread.sleep(300);
        // After a 500 reply both rows are kept.
        assertEquals(2, rows(header).size());

        server.enqueue(new MockResponse());
        StatisticsUtil.uploadAppserverLog();
        taken();
        // A 2xx reply deletes the uploaded rows.
        Wait.until(() -> rows(null).isEmpty());
    }

    @Test
    public void versionOneMigrates() throws Exception {
        // Writes the database file as schema version 1: a table without the header column, holding
        // one row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("appserver_info_db"), null);
        old.execSQL("CREATE TABLE appserver_info (`log_info` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        old.execSQL("INSERT INTO appserver_info (log_info) VALUES ('{}')");
        old.setVersion(1);
        old.close();
        List<AppServerInfo> all = rows(null);
        // Opening it through Room migrates it, and the old row stays with a null header.
        assertEquals("1 null {}", all.size() + " " + all.get(0).getHeader() + " " + all.get(0).getLogInfo());
    }
}
