/*
 * Writes error and info messages to logcat under one tag. Each call checks the flag on a freshly
 * loaded ShareConfig, which loadDefaults sets to true.
 */
package com.jalvozo.xunyu.share;

import android.util.Log;

public class ShareLog {

    public static void logError(String message) {
        ShareConfig policy = new ShareConfig().loadDefaults();
        if (policy.isLogEnabled()) {
            Log.e("share_util_log", message);
        }
    }

    public static void logInfo(String message) {
        ShareConfig policy = new ShareConfig().loadDefaults();
        if (policy.isLogEnabled()) {
            Log.i("share_util_log", message);
        }
    }
}
