/*
 * Status and parsed body that AppRequest hands to onSuccess. Status has no getter; only toString
 * shows it.
 */
package com.jalvozo.xunyu.http;

public class Response<T> {
    private final int status;
    private final T body;

    public Response(int status, T body) {
        this.status = status;
        this.body = body;
    }

    public T getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Response{" + status + ", " + body + "}";
    }
}
