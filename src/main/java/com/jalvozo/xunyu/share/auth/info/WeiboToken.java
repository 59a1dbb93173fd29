/*
 * Weibo-specific token that adds a refresh token to the common token fields.
 */
package com.jalvozo.xunyu.share.auth.info;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class WeiboToken extends AccessToken{
    private String refreshToken;

    /**
     * Copies only the uid, access token and refresh token out of the SDK token; other fields of
     * the SDK object are not carried over.
     */
    public static WeiboToken fromWeiboToken(Oauth2AccessToken from){
        WeiboToken accessToken = new WeiboToken();
        accessToken.setUid(from.getUid());
        accessToken.setAccessToken(from.getAccessToken());
        accessToken.setRefreshToken(from.getRefreshToken());
        return accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
