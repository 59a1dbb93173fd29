/*
 * Base for one platform's auth flow: authorize starts it, and the host activity must pass its
 * onActivityResult here so the platform can deliver the outcome.
 */
package com.jalvozo.xunyu.share.auth.platform;

import android.app.Activity;
import android.content.Intent;

import com.jalvozo.xunyu.share.auth.AuthListener;

public abstract class PlatformAuth {
    public PlatformAuth(Activity activity, AuthListener listener, boolean needUserInfo){
    }
    public abstract void authorize(Activity activity, AuthListener listener, boolean needUserInfo);
    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
