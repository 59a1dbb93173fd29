// Stand-in for the statistics SDK, a service: it records the settings it is given and sends nothing.
package com.baidu.mobstat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StatService {
    public static final Map<String, Object> settings = new HashMap<>();

    public static void setDebugOn(boolean debugOn) {
        settings.put("debugOn", debugOn);
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        settings.put("authorized", authorized);
    }

    public static void setAppChannel(Context context, String channel, boolean withVersion) {
        settings.put("channel", channel);
    }

    public static void setUserId(Context context, String userId) {
        settings.put("userId", userId);
    }

    public static void start(Context context) {
        settings.put("started", true);
    }
}
