/*
 * Tests UpdateManager and UpdateService against a MockWebServer. A check sends the app's query to
 * the server, and the JSON answer decides whether an update is known, whether its dialog is forced
 * and whether a silent download starts. The prompt tests cover when a dialog shows again, driven
 * by the stored last-shown time, and which page positions show one. The rest tap the dialog's
 * update button and follow what happens: the storage permission, the network, a forced update
 * closing the activity, and UpdateService writing the file and showing progress driven by the
 * updater's broadcasts. check, answer, top, idle, next, waitFor and fromDart come from the push
 * Harness.
 */
package com.jalvozo.xunyu.update;

import static com.jalvozo.xunyu.push.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.*;
import android.widget.TextView;

import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.download.*;
import com.jalvozo.xunyu.*;
import com.jalvozo.xunyu.commonui.CommonDialog;
import com.jalvozo.xunyu.event.UpdateDialogShownEvent;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.permission.PermissionActivity;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.*;

import org.greenrobot.eventbus.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Download paths depend on this permission; tests grant or deny it to choose a path.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * JSON fragment for an answer that places the update at the user position.
     */
    private static final String USER = "\"custom\":{\"showPosition\":\"user\"}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Shared singleton under test; hasUpdate reflects what the latest check left.
     */
    private final UpdateManager updates = UpdateManager.getInstance();
    /**
     * Counted only while this test is registered with EventBus.
     */
    private int shownEvents;

    /**
     * EventBus calls this on the posting thread for each UpdateDialogShownEvent.
     */
    @Subscribe
    public void onShown(UpdateDialogShownEvent event) {
        shownEvents++;
    }

    private static int dialogs() {
        // Number of dialogs shown in this test so far; the tests use it to tell whether a prompt
        // opened a new one.
        return ShadowDialog.getShownDialogs().size();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void dayAgo() {
        // 86400000 ms is exactly 24 hours, so the stored last-shown time puts the once-a-day wait
        // just past its end.
        PreferenceUtils.putPreference(app, "update_last_shown_key", System.currentTimeMillis() - 86400000L);
    }

    /** Taps update in the dialog of a known update. */
    private Dialog update(Activity activity, String force) throws Exception {
        // A fresh check first, so the dialog reflects this force value; the prompt then opens at
        // once (true) before the button is tapped.
        check(server, activity, answer(server, "1", force, "12 MB", ""));
        updates.promptUpdate(activity, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.experience).performClick();
        // Lets the work posted by the tap run before the caller inspects toasts, intents or
        // services.
        idle();
        return dialog;
    }

    /** Runs UpdateService; it downloads into the test's folder, not the phone's data folder. */
    private ServiceController<UpdateService> download(Intent start) {
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, start).create();
        // Set after create and before startCommand, so the download written on start lands in the
        // temporary folder.
        ReflectionHelpers.setField(service.get(), "downloadPath", folder.getRoot().getPath());
        // Flags 0 and start id 1; the last test later sends start id 2 to the same service.
        return service.startCommand(0, 1);
    }

    /** Plays the updater's broadcast; progress -1: a state change. */
    private void send(String pkg, DownloadState state, int progress) {
        // A negative progress picks STATUS_CHANGE and any other value PROGRESS_CHANGE, so 50 gives
        // PROGRESS_CHANGE. The Download names the package the event is about.
        app.sendBroadcast(new Intent("com.baidu.clientupdate.download." + (progress < 0 ? "STATUS" : "PROGRESS") + "_CHANGE")
                .putExtra("progress", progress).putExtra("download", new Download(pkg, state)));
        // Broadcast delivery is posted to the main looper, so idling lets the receivers run before
        // the caller checks.
        idle();
    }

    private Notification progress() {
        // Looks the progress notification up by its fixed id; null means none is showing.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20180625);
    }

    @Test
    public void checkAsksTheServerAndAKnownUpdateShowsOnTheMainPage() throws Exception {
        // The ABI list set here decides the pre_abi parameter checked below.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        PreferenceUtils.putPreference(app, "update_version", "2.0.0");
        // The returned request is the one the server recorded, so its query parameters can be
        // read.
        HttpUrl asked = check(server, top(), answer(server, "1", "0", "12 MB", "\"custom\":{\"showPosition\":\"main\"}")).getRequestUrl();
        assertEquals("xunyuapp", asked.queryParameter("osname"));
        assertEquals("0", asked.queryParameter("typeid"));
        assertEquals("10000", asked.queryParameter("from"));
        assertEquals("amv64", asked.queryParameter("pre_abi"));
        assertTrue(updates.hasUpdate());
        // A main-position answer shows the dialog right after the check, and the Dart channel then
        // reports that a new version exists.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        assertEquals(Collections.singletonMap("data", true), fromDart("getNewVersion"));
        assertEquals(Collections.singletonMap("data", Collections.singletonMap("version", ".1.0.0")), fromDart("getPackageInfo"));
    }

    @Test
    public void answersDecideForcedDialogSilentDownloadAndClearing() throws Exception {
        Activity activity = top();
        check(server, activity, answer(server, "1", "1", "12 MB", ""));
        // A forced answer shows its dialog straight from the check, titled with version 2.0.0.
        assertEquals(app.getString(R.string.update_version_title, "2.0.0"), text(R.id.title));

        // This answer asks for a silent download that needs a particular network.
        MockResponse silent = answer(server, "1", "0", "12 MB", "\"silent_down\":\"1\",\"network\":\"1\"");
        shadowOf(app).grantPermissions(STORAGE);
        check(server, activity, silent);
        // Permission granted but no Wi-Fi network set yet: no service starts.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).denyPermissions(STORAGE);
        check(server, activity, silent);
        // Wi-Fi but no permission: still no service.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(STORAGE);
        check(server, activity, silent);
        // With both, the download service starts, without auto install.
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("key_auto_install", true));

        // A body that is not JSON and a 500 status both leave the known update in place.
        check(server, activity, new MockResponse().setBody("not json"));
        check(server, activity, new MockResponse().setResponseCode(500));
        System.clearProperty("clientupdate.url");
        // checkUpdate runs directly after clientupdate.url is cleared, and the known update
        // survives it as well.
        updates.checkUpdate(activity);
        assertTrue(updates.hasUpdate());
        check(server, activity, answer(server, "0", "0", "12 MB", ""));
        // Only an answer whose first flag is "0" clears the update.
        assertFalse(updates.hasUpdate());
    }

    @Test
    public void promptShowsNowOrFirstThenOnceMoreADayLaterAndPositionsNeedTheStoredVersion() throws Exception {
        Activity activity = top();
        check(server, activity, answer(server, "1", "0", "12 MB", USER));
        EventBus.getDefault().register(this);
        // true shows the dialog at once, with the version in the title and the answer's notes as
        // its info.
        updates.promptUpdate(activity, true);
        assertEquals(app.getString(R.string.update_version_title, "2.0.0"), text(R.id.title));
        assertEquals("fixes", text(R.id.info));
        updates.showUserPositionUpdate(activity);
        // The user-position call right after shows nothing more.
        assertEquals(1, dialogs());

        // The first prompt without force shows a dialog; the one straight after shows none, as the
        // later count of 2 confirms.
        updates.promptUpdate(activity, false);
        assertEquals(2, dialogs());
        updates.promptUpdate(activity, false);
        // One minute short of a day ago, so 60000 ms of the wait remain.
        long soon = System.currentTimeMillis() - 86400000L + 60000;
        PreferenceUtils.putPreference(app, "update_last_shown_key", soon);
        updates.promptUpdate(activity, false); // too soon: nothing shows and the wait goes on
        assertEquals(2, dialogs());
        assertEquals(soon, (long) PreferenceUtils.getPreference(app, "update_last_shown_key", 0L));
        dayAgo();
        updates.promptUpdate(activity, false);
        // Once a full day has passed, the prompt shows again.
        assertEquals(3, dialogs());
        dayAgo();
        updates.promptUpdate(activity, false);
        // A further day does not bring the dialog back; the count stays at three.
        assertEquals(3, dialogs());
        // Three dialogs have shown since registering, but only two shown events are counted.
        assertEquals(2, shownEvents);

        updates.showMainPositionUpdate(activity);
        // A user-position answer shows nothing at the main position.
        assertEquals(3, dialogs());
        updates.showUserPositionUpdate(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        // After a fresh check with an empty third argument, the user-position call brings the
        // total to four dialogs.
        check(server, activity, answer(server, "1", "0", "", USER));
        updates.showUserPositionUpdate(activity);
        assertEquals(4, dialogs());
    }

    @Test
    public void updateButtonStartsTheDownloadThatFetchesTheFile() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With the permission granted, the tap dismisses a non-forced dialog and toasts that the
        // download is starting.
        assertFalse(update(top(), "0").isShowing());
        assertEquals(app.getString(R.string.update_download_starting), ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertFalse(start.getBooleanExtra("key_auto_install", true));
        // The service intent carries the update info from the answer and asks for no auto install.
        assertEquals("2.0.0", ((ClientUpdateInfo) start.getSerializableExtra("key_update_info")).mVername);

        server.enqueue(new MockResponse().setBody("apk-bytes"));
        ServiceController<UpdateService> service = download(start);
        // The service fetches the body into xunyu.apk in the temporary folder and stops itself;
        // waitFor keeps idling until it has.
        waitFor(() -> idle() && shadowOf(service.get()).isStoppedBySelf());
        assertEquals("apk-bytes", new String(Files.readAllBytes(new File(folder.getRoot(), "xunyu.apk").toPath())));
        send(app.getPackageName(), DownloadState.DOWNLOADING, 50);
        // Without auto install, a progress broadcast for this package shows no progress
        // notification.
        assertNull(progress());
    }

    @Test
    public void withoutTheStoragePermissionTheDownloadWaitsForTheGrant() throws Exception {
        update(top(), "0");
        Intent ask = next();
        // Without the permission the tap opens PermissionActivity rather than the service.
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(STORAGE);
        // Once the permission is granted, destroying that activity lets the held download start
        // after idling.
        Robolectric.buildActivity(PermissionActivity.class, ask).setup().destroy();
        idle();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineItToastsExceptOnMainActivityAndAForcedUpdateClearsTheStack() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // No active network, so the tap cannot start a download.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        update(top(), "0");
        assertEquals(app.getString(R.string.core_network_disconnect), ShadowToast.getTextOfLatestToast());
        ActivityLifecycleManager.getInstance().clearStack();
        System.clearProperty("clientupdate.url");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        update(main, "0");
        // On a fresh MainActivity, the same offline tap shows no new toast.
        assertEquals(toasts, ShadowToast.shownToastCount());

        Activity other = top();
        update(other, "1");
        // A forced update tapped offline on another activity finishes that activity and starts no
        // download.
        assertTrue(other.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void autoInstallDownloadShowsRisingProgressOfThisPackageOnceAtATime() throws Exception {
        CountDownLatch served = new CountDownLatch(1);
        // The dispatcher holds each response until the latch opens, so broadcasts can be played
        // while the service is still fetching.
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
        ServiceController<UpdateService> service = download(new Intent(app, UpdateService.class)
                .putExtra("key_update_info", info).putExtra("key_auto_install", true)).startCommand(0, 2);
        send(info.mPackageName, DownloadState.DOWNLOADING, 30);
        send(info.mPackageName, DownloadState.DOWNLOADING, 20);
        send("com.other.app", DownloadState.DOWNLOADING, 60);
        // Progress 30, then 20, then 60 for another package leave the text at 30: lower values and
        // other packages do not replace it.
        assertEquals(app.getString(R.string.update_download_progress, 30), progress().extras.getString(Notification.EXTRA_TEXT));
        // The notification uses the launcher icon.
        assertEquals(R.mipmap.ic_launcher, progress().getSmallIcon().getResId());
        send("com.other.app", DownloadState.FINISH, -1);
        // A finish for another package does not stop the service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        served.countDown();
        waitFor(() -> idle() && shadowOf(service.get()).isStoppedBySelf());
        // Once the body is served, the service stops itself and removes the notification, having
        // made one request.
        assertNull(progress());
        assertEquals(1, server.getRequestCount());
        UpdateService other = Robolectric.buildService(UpdateService.class).create().get();
        send("com.other.app", DownloadState.PAUSE, -1);
        // A service that was only created, not started, stops itself on a status broadcast, even a
        // pause for another package.
        assertTrue(shadowOf(other).isStoppedBySelf());
    }
}
