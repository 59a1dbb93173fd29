/*
 * Robolectric tests of PermissionUtils. Before the first system request for each permission, a
 * purpose dialog appears; the system's answer is played through PermissionActivity; and callbacks
 * report granted, denied or rationale outcomes. `results` records each callback as one line.
 * `dialog` reads the latest AlertDialog and taps a button, while `answer` builds the started
 * PermissionActivity, grants the given permissions and delivers the result. With
 * SuperPermissionCallback, a denial adds a go-to-settings dialog, and a permission in rationale
 * state shows its purpose dialog again, whose positive button asks the system again.
 */
package com.jalvozo.xunyu.infra;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.widget.TextView;

import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.permission.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One line per callback, in call order; last strips the android.permission. prefix.
     */
    private final List<String> results = new ArrayList<>();
    private final PermissionResultCallback callback = new PermissionResultCallback() {
        public void onRationaleRequired(String[] p) { results.add("rationale " + Arrays.toString(p)); }
        public void onPermissionsGranted(String[] p) { results.add("granted " + Arrays.toString(p)); }
        public void onPermissionDenied(String[] p, boolean allHasRationale, boolean onCancel) {
            results.add("denied " + Arrays.toString(p) + " " + allHasRationale + " " + onCancel);
        }
    };

    private void request(PermissionResultCallback cb, String... permissions) {
        PermissionUtils.requestPermissions(host, permissions, cb);
        // Idling lets dialogs and the started activity appear before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return results.get(results.size() - 1).replace("android.permission.", "");
    }

    // the latest dialog's title and message, then a tap on a button (0: none)
    private String dialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getTitle() + ": " + ((TextView) shadowOf(dialog).getView()).getText();
        if (button != 0) dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    // plays the system's answer in the PermissionActivity the request started
    private void answer(String[] asked, String... grant) {
        ActivityController<PermissionActivity> system = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertArrayEquals(asked, shadowOf(system.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(grant);
        // 0x111 is passed as the request code. The result array stays zeroed, and the outcomes
        // asserted after each answer follow the permissions granted just before.
        system.get().onRequestPermissionsResult(0x111, asked, new int[asked.length]);
        system.destroy();
        // Idling after destroy lets the callbacks that were posted to the main thread run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purposeDialogsThenSystem() {
        // An empty request returns with no callback at all.
        request(callback);
        assertEquals(0, results.size());
        request(callback, CAMERA, RECORD_AUDIO);
        // The camera's purpose dialog comes first. The negative button cancels the whole request,
        // which is reported with onCancel true and no system request.
        assertEquals("相机权限使用说明: 用于拍照和上传图片", dialog(BUTTON_NEGATIVE));
        assertEquals("denied [CAMERA, RECORD_AUDIO] false true", last());
        assertNull(shadowOf(app).getNextStartedActivity());

        request(callback, CAMERA, RECORD_AUDIO);
        // The camera's purpose was shown before, so this time the microphone's appears. The
        // positive button asks the system for both permissions.
        assertEquals("麦克风权限使用说明: 用于录音和语音交互", dialog(BUTTON_POSITIVE));
        answer(new String[] {CAMERA, RECORD_AUDIO}, CAMERA);
        // Only the permissions left ungranted are reported as denied.
        assertEquals("denied [RECORD_AUDIO] false false", last());

        request(callback, RECORD_AUDIO);
        answer(new String[] {RECORD_AUDIO}, RECORD_AUDIO);
        assertEquals("granted [RECORD_AUDIO]", last());
        request(callback, CAMERA, RECORD_AUDIO);
        // With both already granted, there is no dialog and no system request, and the callback
        // comes at once.
        assertEquals("granted [CAMERA, RECORD_AUDIO]", last());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        // One permission in rationale state turns the whole request into onRationaleRequired,
        // which lists every permission asked for.
        request(callback, CAMERA, READ_CONTACTS);
        assertEquals("rationale [CAMERA, READ_CONTACTS]", last());
        // Five callbacks in all, since the empty request added none.
        assertEquals(5, results.size());
    }

    @Test
    public void denialMayAskAgainAndNullContext() {
        // Marking the purpose as shown skips its dialog, so the request goes straight to the
        // system.
        PreferenceUtils.putPreference(app, "key_permission_purpose_showed_" + CAMERA, true);
        request(callback, CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(new String[] {CAMERA});
        assertEquals("denied [CAMERA] true false", last()); // denied once: it may be asked again

        PermissionUtils.requestPermissions(null, new String[] {CAMERA}, callback); // null: the application
        assertEquals("rationale [CAMERA]", last());
    }

    @Test
    public void superCallbackDialogs() {
        for (String p : new String[] {CAMERA, RECORD_AUDIO, READ_CONTACTS}) {
            // Marking every purpose as shown skips all the purpose dialogs.
            PreferenceUtils.putPreference(app, "key_permission_purpose_showed_" + p, true);
        }
        request(new SuperPermissionCallback(host), RECORD_AUDIO, READ_CONTACTS);
        answer(new String[] {RECORD_AUDIO, READ_CONTACTS});
        // The settings dialog names the denied permissions in request order, and the positive
        // button opens the app's details settings page.
        assertEquals("权限申请: Xunyu需要麦克风、读取联系人权限才能正常使用，请前往设置开启", dialog(BUTTON_POSITIVE));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // denied before: the rationale dialog asks again; a denial that ends the rationale leads to settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        request(new SuperPermissionCallback(host), CAMERA);
        // In rationale state the camera's purpose dialog shows again, and the positive button asks
        // the system.
        assertEquals("相机权限使用说明: 用于拍照和上传图片", dialog(BUTTON_POSITIVE));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answer(new String[] {CAMERA});
        // With rationale now false after the denial, the settings dialog follows.
        assertEquals("权限申请: Xunyu需要相机权限才能正常使用，请前往设置开启", dialog(0));

        // The listener registered with PermissionManager is told of the granted CAMERA, and it is
        // the only thing adding to results in this test.
        PermissionManager.getInstance().addPermissionListener(p -> results.add(Arrays.toString(p)));
        PermissionUtils.requestPermissionsRaw(host, new String[] {CAMERA}, new SuperPermissionCallback(host));
        answer(new String[] {CAMERA}, CAMERA);
        assertEquals(Arrays.asList("[android.permission.CAMERA]"), results);
    }
}
