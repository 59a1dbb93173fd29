/*
 * Forwards OkHttp logging-interceptor lines to Logcat under the tag HttpLogInfo, but only when
 * SystemUtils.isDebuggable returns true; otherwise they are dropped.
 */
package com.jalvozo.xunyu.network.interceptor;

import android.util.Log;

import com.jalvozo.xunyu.utils.SystemUtils;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        if (SystemUtils.isDebuggable()) {
            Log.d("HttpLogInfo", message);
        }
    }
}
