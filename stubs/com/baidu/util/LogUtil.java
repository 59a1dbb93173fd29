// Stand-in for the client-update SDK's LogUtil: the switch for ClientUpdater's log.
package com.baidu.util;

import android.content.Context;
import android.util.Log;

public class LogUtil {
    private static LogUtil sInstance;
    private boolean mSysoLog;

    public static synchronized LogUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogUtil();
        }
        return sInstance;
    }

    public void setSysoLog(boolean sysoLog) {
        mSysoLog = sysoLog;
    }

    public void log(String message) {
        if (mSysoLog) {
            Log.i("ClientUpdater", message);
        }
    }
}
