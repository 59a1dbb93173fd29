package com.jalvozo.xunyu.update;

import static com.jalvozo.xunyu.push.Harness.top;
import static com.jalvozo.xunyu.update.Checks.answer;
import static com.jalvozo.xunyu.update.Checks.check;
import static com.jalvozo.xunyu.update.Checks.fromDart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.commonui.CommonDialog;
import com.jalvozo.xunyu.utils.PreferenceUtils;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final UpdateManager updates = UpdateManager.getInstance();

    @Test
    public void checkAsksTheServerAndAKnownUpdateShowsOnTheMainPage() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        PreferenceUtils.putPreference(app, "update_version", "2.0.0");
        HttpUrl asked = check(server, top(), new MockResponse().setBody(answer(server, "1", "0", "12 MB",
                "\"custom\":{\"showPosition\":\"main\"}"))).getRequestUrl();
        assertEquals("xunyuapp", asked.queryParameter("osname"));
        assertEquals("0", asked.queryParameter("typeid"));
        assertEquals("10000", asked.queryParameter("from"));
        assertEquals("amv64", asked.queryParameter("pre_abi"));
        assertTrue(updates.hasUpdate());
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertEquals(Collections.singletonMap("data", true), fromDart("getNewVersion"));
        assertEquals(Collections.singletonMap("data", Collections.singletonMap("version", ".1.0.0")), fromDart("getPackageInfo"));
    }

    @Test
    public void forcedUpdateShowsTheUpdateDialogOnTheTopActivity() throws Exception {
        Activity activity = top();
        check(server, activity, new MockResponse().setBody(answer(server, "1", "1", "12 MB", "")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        assertEquals(app.getString(R.string.update_version_title, "2.0.0"), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void silentRuleDownloadsOnlyOnWifiWithTheStoragePermission() throws Exception {
        Activity activity = top();
        MockResponse silent = new MockResponse().setBody(answer(server, "1", "0", "12 MB", "\"silent_down\":\"1\",\"network\":\"1\""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check(server, activity, silent);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check(server, activity, silent);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check(server, activity, silent);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertFalse(download.getBooleanExtra("key_auto_install", true));
    }

    @Test
    public void otherStatusClearsTheUpdateAndABadAnswerOrNoServerChangesNothing() throws Exception {
        Activity activity = top();
        check(server, activity, new MockResponse().setBody(answer(server, "1", "0", "12 MB", "")));
        check(server, activity, new MockResponse().setBody("not json"));
        check(server, activity, new MockResponse().setResponseCode(500));
        System.clearProperty("clientupdate.url");
        updates.checkUpdate(activity);
        assertTrue(updates.hasUpdate());
        check(server, activity, new MockResponse().setBody(answer(server, "0", "0", "12 MB", "")));
        assertFalse(updates.hasUpdate());
        assertEquals(Collections.singletonMap("data", false), fromDart("getNewVersion"));
    }
}
