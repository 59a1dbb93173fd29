// Stand-in for the crash-reporting SDK, a service: it records the settings it is given and reports
// nothing.
package com.baidu.crabsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrabSDK {
    public static final Map<String, Object> settings = new HashMap<>();

    /**
     * The context is not used. Nothing is set up to catch crashes or ANRs; only the key is kept in
     * settings.
     */
    public static void init(Context context, String appKey) {
        settings.put("appKey", appKey);
    }

    public static void setChannel(String channel) {
        settings.put("channel", channel);
    }

    public static void setUid(String uid) {
        settings.put("uid", uid);
    }

    public static void setCollectScreenshot(boolean collect) {
        settings.put("collectScreenshot", collect);
    }

    public static void setDebugMode(boolean debug) {
        settings.put("debugMode", debug);
    }

    public static void setSendPrivacyInformation(boolean send) {
        settings.put("sendPrivacyInformation", send);
    }

    public static void setUploadCrashOnlyWifi(boolean onlyWifi) {
        settings.put("uploadCrashOnlyWifi", onlyWifi);
    }

    public static void setUploadLimitOfSameCrashInOneday(int limit) {
        settings.put("uploadLimitOfSameCrashInOneday", limit);
    }

    public static void setUploadLimitOfCrashInOneday(int limit) {
        settings.put("uploadLimitOfCrashInOneday", limit);
    }

    public static void setUploadLimitOfAnrInOneday(int limit) {
        settings.put("uploadLimitOfAnrInOneday", limit);
    }

    public static void openNativeCrashHandlerWithSysFilter(List<String> filters) {
        settings.put("nativeCrashSysFilter", filters);
    }

    public static void setOnAnrCrashListener(OnAnrCrashListener listener) {
        settings.put("onAnrCrashListener", listener);
    }
}
