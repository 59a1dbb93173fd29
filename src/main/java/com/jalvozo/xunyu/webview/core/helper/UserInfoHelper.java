/*
 * Collects the signed-in user's and the app's details into a flat map of strings that a page's
 * getUserInfo call receives.
 */
package com.jalvozo.xunyu.webview.core.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.baidu.android.common.util.DeviceId;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.account.UserManager;
import com.jalvozo.xunyu.utils.AppInfoUtils;

import java.util.HashMap;
import java.util.Map;

public class UserInfoHelper {
    /**
     * What a page's getUserInfo call answers: the signed-in user and the app.
     */
    public Map<String, String> getUserInfo(Activity activity) {
        // Without an activity the application context is used, so the device id and version
        // lookups still get a context.
        Context context = activity != null ? activity : BaseApplication.Companion.getAppContext();
        UserManager user = UserManager.getInstance();
        Map<String, String> info = new HashMap<>();
        info.put("bduss", user.getBduss());
        // Every value in the map is a string, so the login state goes out as "1" or "0" and
        // versionCode is converted the same way.
        info.put("isLogin", user.isLoggedIn() ? "1" : "0");
        info.put("userAgent", user.getUserAgent());
        info.put("cuid", DeviceId.getCUID(context));
        info.put("appVersion", AppInfoUtils.getVersionName(context));
        info.put("versionCode", String.valueOf(AppInfoUtils.getVersionCode(context)));
        info.put("channel", AppInfoUtils.getChannel(context));
        info.put("os", "android");
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }
}
