/*
 * Holds the app's single OkHttpClient. The setters change a shared OkHttpClient.Builder and take
 * effect at the next build(). post() uses client and requestBuilder directly, so build() and
 * setRequestBuilder() must come first. Each post ends in one deliver call on the request. A
 * failure to make the call is delivered at once on the caller's thread; network failures and
 * answers arrive on OkHttp's callback thread.
 */
package com.jalvozo.xunyu.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The app's HTTP client: configured by the setters, made by build(), then post() sends requests
 * to the app server asynchronously.
 */
public class HttpClient {
    /**
     * Where the app server is: every request's path goes to this url.
     */
    public static volatile String baseUrl = "https://appserver.example";

    private static final HttpClient INSTANCE = new HttpClient();

    /**
     * Until configureDefaults runs, this builder keeps OkHttp's own default timeouts.
     */
    private OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private OkHttpClient client;
    private CookieRequestBuilder requestBuilder;

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the configuration afresh, so configuring again doesn't stack interceptors.
     */
    public void configureDefaults() {
        // Sets 15 s connect, read and write timeouts. It replaces the builder and drops any cookie
        // jar or interceptor set earlier, so it must be called before the other setters.
        builder = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS);
    }

    public void setCookieJar(CookieJar cookieJar) {
        builder.cookieJar(cookieJar);
    }

    public void enableLogging(HttpLoggingInterceptor.Logger logger) {
        builder.addInterceptor(new HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BASIC));
    }

    public void addInterceptor(Interceptor interceptor) {
        builder.addInterceptor(interceptor);
    }

    public void setRequestBuilder(CookieRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public void build() {
        client = builder.build();
    }

    public void post(final BaseRequest request) {
        Call call;
        try {
            // A RuntimeException while building, such as HttpUrl.get rejecting a malformed
            // baseUrl, is delivered with status 0 and no body.
            call = client.newCall(requestBuilder.build(request));
        } catch (RuntimeException e) {
            request.deliver(0, null, e);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                request.deliver(0, null, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int status = response.code();
                // try-with-resources closes the body, which releases the connection even when
                // deliver throws.
                try (ResponseBody body = response.body()) {
                    String text = body == null ? "" : body.string();
                    // A non-2xx answer still passes its text as the body, plus an IOException such
                    // as "HTTP 404: <text>".
                    request.deliver(status, text, response.isSuccessful() ? null : new IOException("HTTP " + status + ": " + text));
                } catch (IOException e) {
                    // If reading the body fails, the status is kept and the body is null.
                    request.deliver(status, null, e);
                }
            }
        });
    }
}
