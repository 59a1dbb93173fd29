package com.jalvozo.xunyu.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalvozo.xunyu.http.HttpClient;
import com.jalvozo.xunyu.utils.HttpHeaderUtils;
import com.jalvozo.xunyu.utils.statistics.AppServerDatabase;
import com.jalvozo.xunyu.utils.statistics.AppServerInfo;
import com.jalvozo.xunyu.utils.statistics.AppServerLogStore;
import com.jalvozo.xunyu.utils.statistics.StatisticsUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final MockWebServer server = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> params = Collections.singletonMap("k", "v");
    private final Map<String, Object> tags = Collections.singletonMap("t", 1);

    @Before
    public void start() throws Exception {
        server.start();
        HttpClient.baseUrl = server.url("/").toString();
        Field instance = AppServerDatabase.class.getDeclaredField("instance"); // a new database for each test's app
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private List<AppServerInfo> rows() throws Exception {
        return Wait.bg(() -> AppServerDatabase.Companion.getInstance(app).getAppServerInfoDao().getByHeader(
                new JSONObject(HttpHeaderUtils.buildUserAgentHeaders()).toString()));
    }

    private JSONObject body(RecordedRequest request) throws Exception {
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void eventIsStoredWithHeadersOrPostedDirectly() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        StatisticsUtil.logAppServerEvent("dueros://a/b", params, tags, false);
        Wait.until(() -> {
            try {
                return rows().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject log = new JSONObject(rows().get(0).getLogInfo());
        assertEquals("dueros://a/b", log.getString("url"));
        assertTrue(Math.abs(log.getLong("logTimeStamp") - now) < 5);
        assertEquals("v", log.getJSONObject("params").getString("k"));
        assertEquals(1, log.getJSONObject("loggerTags").getInt("t"));

        server.enqueue(new MockResponse());
        StatisticsUtil.logAppServerEvent("dueros://c", params, tags, true);
        JSONObject direct = body(server.takeRequest(5, TimeUnit.SECONDS));
        assertEquals("{\"url\":\"dueros://c\",\"params\":{\"k\":\"v\"},\"loggerTags\":{\"t\":1}}", direct.toString().replace("\\/", "/"));
        Thread.sleep(200);
        assertEquals(1, Wait.bg(() -> AppServerLogStore.Companion.getInstance().getAllLogs(app)).size());
    }

    @Test
    public void uploadSendsEachHeaderGroupAndDeletesOnlyAfterSuccess() throws Exception {
        String header = "{\"User-Agent\":\"old-agent\",\"X-Tag\":\"7\"}";
        Wait.bg(() -> {
            AppServerLogStore.Companion.getInstance().saveLog(app, header, "{\"url\":\"u1\"}");
            AppServerLogStore.Companion.getInstance().saveLog(app, header, "{\"url\":\"u2\"}");
            return null;
        });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        StatisticsUtil.uploadAppserverLog();
        shadowOf(cm).setActiveNetworkInfo(online);

        server.enqueue(new MockResponse().setResponseCode(500));
        StatisticsUtil.uploadAppserverLog();
        RecordedRequest failed = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(1, server.getRequestCount()); // none while offline
        assertEquals("old-agent", failed.getHeader("User-Agent"));
        assertEquals("7", failed.getHeader("X-Tag"));
        JSONObject body = body(failed);
        assertEquals("dueros://appserver/offlineLog/batch", body.getString("url"));
        JSONArray logs = new JSONArray(body.getJSONObject("params").getString("logs"));
        assertEquals(2, logs.length());
        Thread.sleep(300);
        assertEquals(2, Wait.bg(() -> AppServerLogStore.Companion.getInstance().getLogsByHeader(app, header)).size());

        server.enqueue(new MockResponse());
        StatisticsUtil.uploadAppserverLog();
        server.takeRequest(5, TimeUnit.SECONDS);
        Wait.until(() -> {
            try {
                return Wait.bg(() -> AppServerLogStore.Companion.getInstance().getAllLogs(app)).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void versionOneDatabaseMigratesKeepingItsRows() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("appserver_info_db"), null);
        old.execSQL("CREATE TABLE appserver_info (`log_info` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        old.execSQL("INSERT INTO appserver_info (log_info) VALUES ('{\"url\":\"old\"}')");
        old.setVersion(1);
        old.close();
        List<AppServerInfo> all = Wait.bg(() -> AppServerLogStore.Companion.getInstance().getAllLogs(app));
        assertEquals(1, all.size());
        assertNull(all.get(0).getHeader());
        assertEquals("{\"url\":\"old\"}", all.get(0).getLogInfo());
    }
}
