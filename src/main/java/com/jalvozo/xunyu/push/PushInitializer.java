/*
 * Starts the push SDK. It first enables each vendor proxy channel, using IDs and keys read from
 * the app's manifest meta-data. It then starts the push service with the push key from that same
 * meta-data. The SDK later reports the bind result through PushMessageReceiver.onBind.
 */
package com.jalvozo.xunyu.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.BaseApplication;

import com.orhanobut.logger.Logger;

public class PushInitializer implements ActivityLifecycleManager.AppStateChangeListener {
    /**
     * Reads a string entry from the meta-data of this app's own package. A failed package lookup
     * gives an empty string, and a key absent from the Bundle gives null.
     */
    private static String getMetaDataString(String key) {
        try {
            Context context = BaseApplication.Companion.getAppContext();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            String value = metaData.getString(key);
            Logger.t("PushModule ")
                    .d(key +" found");
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.t("PushModule ")
                    .e(key +" not found");
            return "";
        }
    }

    public static void initPush(Context context) {
        Log.d("PushModule","initPush");

        // 以下是第三方通道代理，使用厂商的appKey/appSecret
        PushManager.enableHuaweiProxy(context, true);
        PushManager.enableXiaomiProxy(context, true,
                getMetaDataString("XM_APPID"),
                getMetaDataString("XM_APPKEY"));
        PushManager.enableMeizuProxy(context, true,
                getMetaDataString("MZ_APPID"),
                getMetaDataString("MZ_APPKEY"));
        PushManager.enableOppoProxy(context, true,
                getMetaDataString("OPPO_APPKEY"),
                getMetaDataString("OPPO_APPSECRET"));
        PushManager.enableVivoProxy(context, true);

        try {
            // An exception from starting the service is logged to both loggers and not rethrown to
            // the caller.
            PushManager.startWork(context, 0, getMetaDataString("BAIDU_PUSH_KEY"));
            Log.d("Push","initPush exception1111:");
        } catch (Exception e) {
            Logger.t("Push")
                    .e("initPush exception:" + e.getMessage());
            Log.d("Push","initPush exception:" + e.getMessage());
        }

    }
}
