package com.jalvozo.xunyu.http;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * A request whose 2xx body reaches the callback as the given type: a String as it came, any other
 * type parsed from JSON. Without a callback the request is sent all the same.
 */
public class AppRequest<T> extends BaseRequest {
    private final Class<T> type;
    private final ResponseCallback<T> callback;

    public AppRequest(Class<T> type, String url, ResponseCallback<T> callback) {
        this(type, url, callback, null);
    }

    /**
     * tags are sent as this request's headers.
     */
    public AppRequest(Class<T> type, String url, ResponseCallback<T> callback, Map<String, String> tags) {
        super(url, tags);
        this.type = type;
        this.callback = callback;
    }

    @Override
    void deliver(int status, String body, Throwable error) {
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onError(status, error);
            return;
        }
        T value;
        try {
            value = type == String.class ? type.cast(body) : JSON.parseObject(body, type);
        } catch (Exception e) {
            callback.onError(status, e);
            return;
        }
        callback.onSuccess(new Response<>(status, value));
    }
}
