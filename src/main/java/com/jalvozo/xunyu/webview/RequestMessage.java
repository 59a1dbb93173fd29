package com.jalvozo.xunyu.webview;

/**
 * A page's request to native as its url names it: the call's name (scheme), the page's url and
 * the permission js_call_na.json gives that name.
 */
public class RequestMessage {
    private String scheme;
    private String url;
    private int permission;

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }
}
