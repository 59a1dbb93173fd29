package com.jalvozo.xunyu.share.auth;

import com.jalvozo.xunyu.share.auth.info.AccessToken;
import com.jalvozo.xunyu.share.auth.info.UserProfile;

/**
 * Built from a platform id and a token, with an optional user profile.
 */
public class AuthResult {
    public AuthResult(int platform, AccessToken token){
    }
    public AuthResult(int platform, AccessToken token, UserProfile profile){
    }
}
