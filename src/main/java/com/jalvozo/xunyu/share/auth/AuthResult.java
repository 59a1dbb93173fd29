/*
 * Immutable holder that pairs a platform id with the access token and, when one was fetched, the
 * user's profile.
 */
package com.jalvozo.xunyu.share.auth;

import com.jalvozo.xunyu.share.auth.info.AccessToken;
import com.jalvozo.xunyu.share.auth.info.UserProfile;

public class AuthResult {
    private final int platform;
    private final AccessToken token;
    private final UserProfile profile;

    /**
     * Leaves the profile null; both auth flows use this form when no user info is fetched.
     */
    public AuthResult(int platform, AccessToken token){
        this(platform, token, null);
    }
    public AuthResult(int platform, AccessToken token, UserProfile profile){
        this.platform = platform;
        this.token = token;
        this.profile = profile;
    }

    public int getPlatform() {
        return platform;
    }

    public AccessToken getToken() {
        return token;
    }
}
