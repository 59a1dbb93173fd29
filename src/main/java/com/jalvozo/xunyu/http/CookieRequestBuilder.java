package com.jalvozo.xunyu.http;

import com.jalvozo.xunyu.utils.HttpHeaderUtils;

import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds the POST for a BaseRequest: its url on the app server (HttpClient.baseUrl), its JSON
 * body, the user agent headers, the headers the request carries and the jar's cookies for that
 * host.
 */
public class CookieRequestBuilder {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final CookieJar cookieJar;

    public CookieRequestBuilder(CookieJar cookieJar) {
        this.cookieJar = cookieJar;
    }

    public Request build(BaseRequest request) {
        // A full url keeps its path and query only, so it goes to the app server setting's host.
        HttpUrl url = HttpUrl.get(HttpClient.baseUrl).resolve(request.url.replaceFirst("^\\w+://[^/]*", ""));
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, request.bodyJson));
        putHeaders(builder, HttpHeaderUtils.buildUserAgentHeaders());
        putHeaders(builder, request.headers);
        StringBuilder cookies = new StringBuilder();
        for (Cookie cookie : cookieJar.loadForRequest(url)) {
            cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.name()).append('=').append(cookie.value());
        }
        if (cookies.length() > 0) {
            builder.header("Cookie", cookies.toString());
        }
        return builder.build();
    }

    private static void putHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
    }
}
