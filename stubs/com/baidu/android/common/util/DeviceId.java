// Stand-in for the device-id SDK: a stable id for this install, derived from ANDROID_ID, or a
// random UUID when there is none, kept in preferences.
package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceId {
    public static synchronized String getCUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String cuid = preferences.getString("cuid", null);
        if (cuid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            cuid = (TextUtils.isEmpty(androidId) ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))).toString().replace("-", "").toUpperCase();
            preferences.edit().putString("cuid", cuid).apply();
        }
        return cuid;
    }
}
