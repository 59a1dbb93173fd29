package com.jalvozo.xunyu.push;

import static com.jalvozo.xunyu.push.Harness.next;
import static com.jalvozo.xunyu.push.Harness.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.event.PlaceholderEvent;
import com.jalvozo.xunyu.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushDialogTest {
    private static final String SHOWN_AT = "key_show_persmission_from_time";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void notificationsOff() {
        top();
        shadowOf(app.getSystemService(NotificationManager.class)).setImportance(NotificationManager.IMPORTANCE_NONE);
    }

    private Dialog guide() {
        PushManager.getInstance().showPermissionDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void guideShowsFullScreenOnceAWeekAndOkOpensNotificationSettings() {
        Dialog dialog = guide();
        assertTrue(dialog instanceof NotificationDialog);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        assertNotEquals(0L, (long) PreferenceUtils.getPreference(app, SHOWN_AT, 0L));

        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next().getAction());
        assertNull(guide());
        PreferenceUtils.putPreference(app, SHOWN_AT, System.currentTimeMillis() - 604800000L);
        guide().findViewById(R.id.cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next());
    }

    @Test
    public void guideStaysAwayWithNotificationsOnAndAPlaceholderEventClosesIt() {
        shadowOf(app.getSystemService(NotificationManager.class)).setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        assertNull(guide());
        notificationsOff();
        Dialog dialog = guide();
        EventBus.getDefault().post(new PlaceholderEvent());
        assertFalse(dialog.isShowing());
        assertEquals(0L, (long) PreferenceUtils.getPreference(app, SHOWN_AT, 0L));
    }

    @Test
    public void onAMeizuOkOpensMeizusScreenOrElseTheAppDetails() {
        ShadowBuild.setManufacturer("Meizu");
        guide().findViewById(R.id.ok).performClick();
        assertEquals("com.meizu.safe.security.SHOW_APPSEC", next().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        PushManager.getInstance().openAppSettings(app);
        assertEquals(details.getData(), next().getData());
    }
}
