package com.jalvozo.xunyu.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system screens where the user turns this app's notifications on.
 */
public class SettingsUtil {

    /**
     * Meizu's own permission screen for this app; where it can't open, the app details screen.
     */
    public static void openMeizuSettings(Context context) {
        try {
            start(context, new Intent("com.meizu.safe.security.SHOW_APPSEC").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("packageName", context.getPackageName()));
        } catch (Exception e) {
            openFallbackSettings(context);
        }
    }

    /**
     * Throws when the screen can't open; callers then use openFallbackSettings.
     */
    public static void openNotificationSettings(Context context) {
        start(context, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra("app_package", context.getPackageName())
                .putExtra("app_uid", context.getApplicationInfo().uid));
    }

    public static void openFallbackSettings(Context context) {
        start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }

    private static void start(Context context, Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
