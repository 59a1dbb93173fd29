package com.jalvozo.xunyu.update;

import static com.jalvozo.xunyu.push.Harness.idle;
import static com.jalvozo.xunyu.push.Harness.next;
import static com.jalvozo.xunyu.push.Harness.top;
import static com.jalvozo.xunyu.push.Harness.waitFor;
import static com.jalvozo.xunyu.update.Checks.answer;
import static com.jalvozo.xunyu.update.Checks.check;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.utils.permission.PermissionActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    /** Shows the update dialog of a known update (forced or not) on activity and taps its update button. */
    private Dialog update(Activity activity, String force) throws Exception {
        check(server, activity, new MockResponse().setBody(answer(server, "1", force, "12 MB", "")));
        UpdateManager.getInstance().promptUpdate(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.experience).performClick();
        idle();
        return dialog;
    }

    @Test
    public void updateButtonStartsTheDownloadThatFetchesTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(update(top(), "0").isShowing());
        assertEquals(app.getString(R.string.update_download_starting), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertFalse(start.getBooleanExtra("key_auto_install", true));
        assertEquals("2.0.0", ((ClientUpdateInfo) start.getSerializableExtra("key_update_info")).mVername);

        server.enqueue(new MockResponse().setBody("apk-bytes"));
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, start).create();
        // the service's folder is the app's data folder on a phone, a host path here
        ReflectionHelpers.setField(service.get(), "downloadPath", folder.getRoot().getPath());
        service.startCommand(0, 1);
        waitFor(() -> idle() && shadowOf(service.get()).isStoppedBySelf());
        assertEquals("apk-bytes", new String(Files.readAllBytes(new File(folder.getRoot(), "xunyu.apk").toPath())));
        app.sendBroadcast(new Intent("com.baidu.clientupdate.download.PROGRESS_CHANGE").putExtra("progress", 50)
                .putExtra("download", new Download(app.getPackageName(), DownloadState.DOWNLOADING)));
        idle();
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutTheStoragePermissionTheDownloadWaitsForTheGrant() throws Exception {
        update(top(), "0");
        Intent ask = next();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().destroy();
        idle();
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineItToastsExceptOnMainActivityAndAForcedUpdateClearsTheStack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        update(top(), "0");
        assertEquals(app.getString(R.string.core_network_disconnect), ShadowToast.getTextOfLatestToast());

        ActivityLifecycleManager.getInstance().clearStack();
        System.clearProperty("clientupdate.url");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        update(main, "0");
        assertEquals(toasts, ShadowToast.shownToastCount());

        Activity other = top();
        update(other, "1");
        assertTrue(other.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, ActivityLifecycleManager.getInstance().getActivityStackSize());
    }
}
