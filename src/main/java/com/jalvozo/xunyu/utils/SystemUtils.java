/*
 * Groups device and UI helpers that share static state: a cached process name, a cached
 * ConnectivityManager, a debug flag, the last accepted click time and the toast currently shown.
 * The debug flag reads false until initDebugFlag has run with a non-null context. The toast field
 * lets each new toast cancel the previous one, so only the latest stays on screen. Network checks
 * query the active network, and runOnUiThread runs a task inline on the main thread or posts it
 * there.
 */
package com.jalvozo.xunyu.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.jalvozo.xunyu.utils.toast.CompatToast;

import java.util.List;

public class SystemUtils {

    private static String TAG = "SystemUtils";

    private static String processName;
    private static ConnectivityManager connectivityManager;
    private static Boolean debuggable;
    private static long lastClickTime;
    private static Toast toast;

    public static String getProcessName(Context context) {
        // The name is cached only after a matching pid is found; a null process list or no match
        // leaves it empty, so later calls search again.
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        int myPid = Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == myPid) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }

    public static boolean isNetworkConnected(Context context) {
        // The manager is fetched once and kept in a static field, so the context of the first call
        // supplies it.
        if (null == connectivityManager) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (null == connectivityManager) {
            return false;
        }

        try {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            Log.e(e.toString(), "get exception here");
        }

        return false;
    }

    public static boolean isDebuggable() {
        // A null flag, meaning initDebugFlag has not set it yet, counts as false.
        return debuggable != null && debuggable.booleanValue();
    }

    public static synchronized boolean isFastDoubleClick() {
        long currentTime = System.currentTimeMillis();
        // The stored time moves only when a click is accepted, so each tap is measured against the
        // last accepted one. If a click was accepted at 1000 ms, a tap at 1500 gives 500 and is
        // reported as a double click, while one at 1900 gives 900 and is accepted. The first call
        // compares against 0 and is accepted. An interval of 0 or less, from the same millisecond
        // or a clock set back, is also accepted.
        long timeInterval = currentTime - lastClickTime;
        if (timeInterval > 0 && timeInterval < 800) {
            return true;
        }
        SystemUtils.lastClickTime = currentTime;
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        // From API 26 the overall importance must not be IMPORTANCE_NONE; earlier versions use
        // areNotificationsEnabled().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            int importance = manager.getImportance();
            return importance != NotificationManagerCompat.IMPORTANCE_NONE;
        } else {
            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
            return managerCompat.areNotificationsEnabled();
        }
    }

    public static boolean isWifi(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;

    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showToast(Context context, Object msg) {
        showToastWithDuration(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToastWithDuration(Context context, Object msg, int duration) {
        if (context == null) {
            return;
        }
        try {
            if (context instanceof Activity) {
                if (((Activity) context).isFinishing()
                        || ((Activity) context).isDestroyed()) {
                    return;
                }
            }

            String toast_msg = "";
            // A String is shown as is, an Integer is treated as a string resource ID, and any
            // other type shows empty text.
            if (msg instanceof String) {
                toast_msg = (String) msg;
            } else if (msg instanceof Integer) {
                toast_msg = context.getApplicationContext().getResources().getString((Integer)
                        msg);
            }
            // Cancelling the previous toast stops toasts from queuing up behind one another.
            if (null != toast) {
                toast.cancel();
            }
            // Only API 25 gets the CompatToast variant; both kinds are created with empty text and
            // receive the message through setText below.
            if (Build.VERSION_CODES.N_MR1 == Build.VERSION.SDK_INT) {
                toast = CompatToast.makeText(context.getApplicationContext(),
                        null, duration);
            } else {
                toast = Toast.makeText(context.getApplicationContext(), "", duration);
            }

            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setText(toast_msg);
            toast.show();
        } catch (Throwable e) {
            Log.e(TAG, e + " get exception here");
        }
    }

    public static void initDebugFlag(Context context) {
        if (context == null) {
            return;
        }
        if (null == debuggable) {
            // The flag is set only once, so later calls keep the first value even when they pass
            // another context.
            debuggable = context.getApplicationInfo() != null && 0 != (context
                    .getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        }
    }

}
