// Stand-in for the push SDK's PushManager. The push service is a server that commands phones: here nothing
// connects anywhere; each call is only recorded, so that a run or test can see what the app asked for.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PushManager {
    /** Only the stand-in has this: "startWork" -> api key, "<vendor>" -> its id and key as the app passed them. */
    public static final Map<String, String> RECORDED = new LinkedHashMap<>();

    /** Only the stand-in has this: when set, startWork throws it, as a failing push service would. */
    public static RuntimeException startWorkFailure;

    public static void startWork(Context context, int loginType, String apiKey) {
        if (startWorkFailure != null) {
            throw startWorkFailure;
        }
        RECORDED.put("startWork", apiKey);
    }

    public static void enableHuaweiProxy(Context context, boolean enable) {
        RECORDED.put("huawei", String.valueOf(enable));
    }

    public static void enableXiaomiProxy(Context context, boolean enable, String appId, String appKey) {
        RECORDED.put("xiaomi", enable + " " + appId + " " + appKey);
    }

    public static void enableMeizuProxy(Context context, boolean enable, String appId, String appKey) {
        RECORDED.put("meizu", enable + " " + appId + " " + appKey);
    }

    public static void enableOppoProxy(Context context, boolean enable, String appKey, String appSecret) {
        RECORDED.put("oppo", enable + " " + appKey + " " + appSecret);
    }

    public static void enableVivoProxy(Context context, boolean enable) {
        RECORDED.put("vivo", String.valueOf(enable));
    }

    /** The channel the stand-in binds through: its own (0), never a vendor's. */
    public static int getBindType(Context context) {
        return 0;
    }
}
