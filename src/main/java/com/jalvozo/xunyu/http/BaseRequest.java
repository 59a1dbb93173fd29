package com.jalvozo.xunyu.http;

import java.util.Map;

/**
 * A POST to the app server: a path ("/device_service/v1/...") or a full url of the app server, a
 * JSON body and the headers it carries besides the common ones.
 */
public abstract class BaseRequest {
    final String url;
    final Map<String, String> headers;
    String bodyJson = "{}";

    BaseRequest(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setBodyJson(String bodyJson) {
        this.bodyJson = bodyJson;
    }

    /**
     * error is null for a 2xx answer; otherwise status is the answer's status, or 0 when no answer
     * came.
     */
    abstract void deliver(int status, String body, Throwable error);
}
