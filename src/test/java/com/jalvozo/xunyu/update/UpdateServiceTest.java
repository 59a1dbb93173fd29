package com.jalvozo.xunyu.update;

import static com.jalvozo.xunyu.push.Harness.idle;
import static com.jalvozo.xunyu.push.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.jalvozo.xunyu.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the updater's broadcast of a download of pkg; progress -1 sends a state change. */
    private void send(String pkg, DownloadState state, int progress) {
        String action = progress < 0 ? "STATUS_CHANGE" : "PROGRESS_CHANGE";
        app.sendBroadcast(new Intent("com.baidu.clientupdate.download." + action).putExtra("progress", progress)
                .putExtra("download", new Download(pkg, state)));
        idle();
    }

    private Notification progress() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20180625);
    }

    @Test
    public void autoInstallDownloadShowsRisingProgressOfThisPackageOnceAtATime() throws Exception {
        CountDownLatch served = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                served.await();
                return new MockResponse().setBody("apk-bytes");
            }
        });
        ClientUpdateInfo info = new ClientUpdateInfo();
        info.mDownloadUrl = server.url("/xunyu.apk").toString();
        info.mPackageName = app.getPackageName();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class,
                new Intent(app, UpdateService.class).putExtra("key_update_info", info).putExtra("key_auto_install", true)).create();
        ReflectionHelpers.setField(service.get(), "downloadPath", folder.getRoot().getPath());
        service.startCommand(0, 1).startCommand(0, 2);

        String own = app.getPackageName();
        send(own, DownloadState.DOWNLOADING, 30);
        send(own, DownloadState.DOWNLOADING, 20);
        send("com.other.app", DownloadState.DOWNLOADING, 60);
        assertEquals(app.getString(R.string.update_download_progress, 30), progress().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, progress().getSmallIcon().getResId());
        send("com.other.app", DownloadState.FINISH, -1);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        served.countDown();
        waitFor(() -> idle() && shadowOf(service.get()).isStoppedBySelf());
        assertNull(progress());
        assertTrue(new File(folder.getRoot(), "xunyu.apk").exists());
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void anyPausedCancelledOrFailedDownloadStopsIt() {
        for (DownloadState state : new DownloadState[] {DownloadState.PAUSE, DownloadState.CANCEL, DownloadState.FAILED}) {
            UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
            send("com.other.app", state, -1);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
