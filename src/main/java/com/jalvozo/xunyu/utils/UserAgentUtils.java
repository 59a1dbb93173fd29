/*
 * Builds a space-separated User-Agent string of key/value tokens for the device model, brand, OS
 * release and app version; the string starts with a leading space.
 */
package com.jalvozo.xunyu.utils;

import android.os.Build;

import com.jalvozo.xunyu.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserAgentUtils {

    public static String getUserAgent() {
        StringBuilder userAgentInfo = new StringBuilder();
        try {
            userAgentInfo.append(" model/");
            // The model is URL-encoded, so "Model X" becomes "Model+X". The brand only has its
            // spaces turned into underscores, a null version name appears as "null", and the build
            // token ends empty.
            userAgentInfo.append(URLEncoder.encode(android.os.Build.MODEL.trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            userAgentInfo.append(" model/");
            userAgentInfo.append("unknown");
        }

        String brand = android.os.Build.BRAND;
        brand = brand.replace(" ", "_");
        userAgentInfo.append(" brand/").append(brand);
        userAgentInfo.append(" os/").append("android_").append(Build.VERSION.RELEASE);
        String versionName = AppInfoUtils.getVersionName(BaseApplication.Companion.getAppContext());
        userAgentInfo.append(" ").append(BaseApplication.Companion.getAppId()).append("/").append(versionName);
        userAgentInfo.append(" build/").append("");
        return userAgentInfo.toString();
    }

}
