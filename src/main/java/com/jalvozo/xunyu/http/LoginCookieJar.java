/*
 * CookieJar for OkHttp, guarded by the instance lock because OkHttp may call it from several
 * threads. Cookies are keyed by exact host, so a cookie saved for one host is not sent to its
 * subdomains. A later cookie with the same name replaces the earlier one.
 */
package com.jalvozo.xunyu.http;

import com.jalvozo.xunyu.account.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies servers set, per host and name, in memory; a later request to that host
 * carries those not expired, and the signed-in user's BDUSS.
 */
public class LoginCookieJar implements CookieJar {
    private final Map<String, Map<String, Cookie>> cookies = new HashMap<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
        Map<String, Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies == null) {
            hostCookies = new LinkedHashMap<>();
            cookies.put(url.host(), hostCookies);
        }
        for (Cookie cookie : list) {
            hostCookies.put(cookie.name(), cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> list = new ArrayList<>();
        Map<String, Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies != null) {
            for (Cookie cookie : hostCookies.values()) {
                // Expired cookies are left out of the list but remain stored.
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    list.add(cookie);
                }
            }
        }
        String bduss = UserManager.getInstance().getBduss();
        if (bduss != null) {
            // Built fresh from the account session on each request, so a login or logout shows at
            // once. A server-set BDUSS for this host is sent as well.
            list.add(new Cookie.Builder().name("BDUSS").value(bduss).domain(url.host()).build());
        }
        return list;
    }
}
