package com.jalvozo.xunyu.http;

/**
 * The answer to an AppRequest, called on the HTTP client's thread.
 */
public interface ResponseCallback<T> {
    /**
     * A non-2xx answer gives its status; a failed connection or an unreadable body gives status 0
     * or the answer's status, with the exception.
     */
    void onError(int status, Throwable e);

    void onSuccess(Response<T> response);
}
