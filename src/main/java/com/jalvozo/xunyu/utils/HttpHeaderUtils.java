/*
 * Builds a header map holding a User-Agent entry taken from UserAgentUtils; the entry is left out
 * when that string is empty, which gives an empty map.
 */
package com.jalvozo.xunyu.utils;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaderUtils {

    //组装 UA
    public static Map<String, String> buildUserAgentHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        String userAgent = UserAgentUtils.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            headers.put("User-Agent", userAgent);
        }
        return headers;
    }
}
