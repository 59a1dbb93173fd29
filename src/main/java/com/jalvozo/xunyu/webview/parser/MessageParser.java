package com.jalvozo.xunyu.webview.parser;

import android.net.Uri;

import com.jalvozo.xunyu.webview.RequestMessage;

public class MessageParser {
    /**
     * A page signals its queue with "yy://__QUEUE_MESSAGE__/[handlerName]"; that is a request,
     * named by its last path segment. Return urls ("yy://return/...") and other urls are none.
     */
    public static RequestMessage parse(String url) {
        if (url == null || !url.startsWith("yy://") || url.startsWith("yy://return/")) {
            return null;
        }
        RequestMessage message = new RequestMessage();
        message.setScheme(Uri.parse(url).getLastPathSegment());
        return message;
    }
}
