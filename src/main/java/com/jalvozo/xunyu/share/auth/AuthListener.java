/*
 * Callback contract for one auth attempt: a final result, an early token, a failure, or a user
 * cancel.
 */
package com.jalvozo.xunyu.share.auth;

import com.jalvozo.xunyu.share.auth.info.AccessToken;

public abstract class AuthListener {
    public abstract void onResult(AuthResult result);
    public abstract void onSuccess(AccessToken token);
    public abstract void onError(Exception e);
    public abstract void onCancel();
}
