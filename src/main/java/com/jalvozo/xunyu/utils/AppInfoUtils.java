/*
 * Reads and caches facts about the app and device: a channel string from a bundled asset, the
 * app's version code and name from the package manager, whether the CPU supports a 64-bit ARM ABI,
 * and whether another package is installed. The three static fields act as a process-wide cache,
 * and each getter fills its field on first success and reuses it afterwards. Failed lookups are
 * logged and leave the field empty, so the next call tries again.
 */
package com.jalvozo.xunyu.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AppInfoUtils {
    private static String channelName;
    private static int versionCode;
    private static String versionName;

    public static String getChannel(Context context) {
        // The asset is read only while the cache is null or empty, and the whole content, sized by
        // available() into one buffer, becomes the channel.
        if (TextUtils.isEmpty(channelName)) {
            try {
                InputStream in = context.getAssets().open("channel");
                int length = in.available();
                byte[] buffer = new byte[length];
                in.read(buffer);
                channelName = new String(buffer, "UTF-8");
                in.close();
            } catch (IOException e) {
                Log.e(e.toString(), "get exception here");
            }
        }
        // A missing asset or an empty file both fall back to the literal "10000", which is not
        // cached.
        if (TextUtils.isEmpty(channelName)) {
            return "10000";
        }
        return channelName;
    }

    public static boolean isArm64() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            for (String abi : abis) {
                if (abi != null && abi.contains("arm64")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.toString(), "get exception here");
            return false;
        }
    }

    public static int getVersionCode(Context context) {
        // Zero doubles as "not loaded yet", so a failed lookup is retried on the next call.
        if (versionCode != 0) {
            return versionCode;
        }
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            Log.e(e.toString(), "get exception here");
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            Log.e(e.toString(), "get exception here");
        }
        return versionName;
    }

}
