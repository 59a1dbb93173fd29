package com.jalvozo.xunyu.share.auth.info;

/**
 * A platform's login token: the user's id on that platform and the access token.
 */
public class AccessToken {
    private String uid;
    private String accessToken;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
