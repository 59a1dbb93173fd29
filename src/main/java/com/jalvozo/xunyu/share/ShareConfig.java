/*
 * Holds the share settings: WeChat app id, Weibo app key, redirect URL, scope and a logging flag.
 * A new instance has only the Weibo redirect URL and scope set. Callers fill in the app ids and
 * turn logging on with loadDefaults, which returns the same instance.
 */
package com.jalvozo.xunyu.share;

public class ShareConfig {
    private String wxAppId;
    private String weiboAppKey;
    private String weiboRedirectUrl = "https://api.weibo.com/oauth2/default.html";
    private String weiboScope = "email";
    private boolean logEnabled;
    public ShareConfig loadDefaults() {
        wxAppId = "YOUR_WX_APP_ID";
        weiboAppKey = "YOUR_WEIBO_APP_KEY";
        logEnabled = Boolean.parseBoolean("true");
        return this;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public String getWeiboScope() {
        return weiboScope;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }
}
