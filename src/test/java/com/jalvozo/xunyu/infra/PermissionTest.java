package com.jalvozo.xunyu.infra;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.permission.PermissionActivity;
import com.jalvozo.xunyu.utils.permission.PermissionManager;
import com.jalvozo.xunyu.utils.permission.PermissionResultCallback;
import com.jalvozo.xunyu.utils.permission.PermissionUtils;
import com.jalvozo.xunyu.utils.permission.SuperPermissionCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    private final PermissionResultCallback callback = new PermissionResultCallback() {
        public void onRationaleRequired(String[] p) {
            results.add("rationale " + Arrays.toString(p));
        }

        public void onPermissionsGranted(String[] p) {
            results.add("granted " + Arrays.toString(p));
        }

        public void onPermissionDenied(String[] p, boolean allHasRationale, boolean onCancel) {
            results.add("denied " + Arrays.toString(p) + " " + allHasRationale + " " + onCancel);
        }
    };

    private static String[] of(String... permissions) {
        return permissions;
    }

    private String last() {
        return results.get(results.size() - 1);
    }

    /** The texts of the latest dialog, after tapping one of its buttons (0: none). */
    private List<String> dialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        Wait.texts(dialog.getWindow().getDecorView(), texts);
        if (button != 0) dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texts;
    }

    /** Plays the system's answer to the PermissionActivity the request started. */
    private void answer(String[] asked, String... grant) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<PermissionActivity> system = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        assertArrayEquals(asked, shadowOf(system.get()).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(grant);
        system.get().onRequestPermissionsResult(0x111, asked, new int[asked.length]);
        system.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestAsksAfterPurposeDialogsAndReportsTheOutcome() {
        PermissionUtils.requestPermissions(host, of(), callback);
        assertEquals(0, results.size());

        PermissionUtils.requestPermissions(host, of(CAMERA, RECORD_AUDIO), callback);
        assertEquals("相机权限使用说明", dialog(DialogInterface.BUTTON_NEGATIVE).get(0));
        assertEquals("denied [android.permission.CAMERA, android.permission.RECORD_AUDIO] false true", last());
        assertNull(shadowOf(app).getNextStartedActivity());

        PermissionUtils.requestPermissions(host, of(CAMERA, RECORD_AUDIO), callback);
        assertEquals("麦克风权限使用说明", dialog(DialogInterface.BUTTON_POSITIVE).get(0));
        answer(of(CAMERA, RECORD_AUDIO), CAMERA);
        assertEquals("denied [android.permission.RECORD_AUDIO] false false", last());

        PermissionUtils.requestPermissions(host, of(RECORD_AUDIO), callback);
        answer(of(RECORD_AUDIO), RECORD_AUDIO);
        assertEquals("granted [android.permission.RECORD_AUDIO]", last());
        PermissionUtils.requestPermissions(host, of(CAMERA, RECORD_AUDIO), callback);
        assertEquals("granted [android.permission.CAMERA, android.permission.RECORD_AUDIO]", last());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        PermissionUtils.requestPermissions(host, of(CAMERA, READ_CONTACTS), callback);
        assertEquals("rationale [android.permission.CAMERA, android.permission.READ_CONTACTS]", last());
        assertEquals(5, results.size());
    }

    @Test
    public void superCallbackLeadsToSettingsOrAsksAgainAndTellsListeners() {
        for (String p : of(CAMERA, RECORD_AUDIO, READ_CONTACTS)) {
            PreferenceUtils.putPreference(app, "key_permission_purpose_showed_" + p, true);
        }
        PermissionUtils.requestPermissions(host, of(RECORD_AUDIO, READ_CONTACTS), new SuperPermissionCallback(host));
        answer(of(RECORD_AUDIO, READ_CONTACTS));
        assertTrue(dialog(DialogInterface.BUTTON_POSITIVE).contains("Xunyu需要麦克风、读取联系人权限才能正常使用，请前往设置开启"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // denied before: the rationale dialog asks again; a denial that stops the rationale leads to settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionUtils.requestPermissions(host, of(CAMERA), new SuperPermissionCallback(host));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rationale = dialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rationale.toString(), rationale.containsAll(Arrays.asList("相机权限使用说明", "用于拍照和上传图片", "继续")));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        answer(of(CAMERA));
        assertTrue(dialog(0).contains("Xunyu需要相机权限才能正常使用，请前往设置开启"));

        PermissionManager.getInstance().addPermissionListener(p -> results.add(Arrays.toString(p)));
        PermissionUtils.requestPermissionsRaw(host, of(CAMERA), new SuperPermissionCallback(host));
        answer(of(CAMERA), CAMERA);
        assertEquals(Arrays.asList("[android.permission.CAMERA]"), results);
    }
}
