/*
 * Runs a platform login in two steps through static state. prepare records the platform, the
 * listener and the user-info flag; launchShare, given the hosting activity, then builds the
 * matching WechatAuth or WeiboAuth handler and starts authorization. The handler stays in a static
 * field so that handleActivityResult can later pass the activity's results to it.
 */
package com.jalvozo.xunyu.share;

import android.app.Activity;
import android.content.Intent;

import com.jalvozo.xunyu.share.auth.AuthListener;
import com.jalvozo.xunyu.share.auth.platform.PlatformAuth;
import com.jalvozo.xunyu.share.auth.platform.WeiboAuth;
import com.jalvozo.xunyu.share.auth.platform.WechatAuth;

public class ShareLauncher {

    private static AuthListener authListener;
    private static PlatformAuth currentHandler;
    private static int platform;
    private static boolean needUserInfo;

    /**
     * Stores the platform, the listener and the user-info flag that the next launchShare uses.
     */
    static void prepare(int authPlatform, AuthListener listener, boolean userInfo) {
        platform = authPlatform;
        authListener = listener;
        needUserInfo = userInfo;
    }

    static void launchShare(Activity launcher) {
        switch (platform) {
            case ShareManager.PLATFORM_WECHAT:
                currentHandler = new WechatAuth(launcher, authListener, needUserInfo);
                break;

            case ShareManager.PLATFORM_WEIBO:
                currentHandler = new WeiboAuth(launcher, authListener, needUserInfo);
                break;

            // Only PLATFORM_WECHAT and PLATFORM_WEIBO have handlers; any other value,
            // PLATFORM_WX_MOMENT included, reports an error to the listener and closes the
            // activity.
            default:
                authListener.onError(new Exception("unknown platform"));
                launcher.finish();
                return;
        }

        currentHandler.authorize(launcher, authListener, needUserInfo);
    }

    static void handleActivityResult(Activity launcher, int requestCode, int resultCode, Intent data) {
        // Does nothing until launchShare has created a handler.
        PlatformAuth helper = currentHandler;
        if (helper != null) {
            helper.onActivityResult(launcher, requestCode, resultCode, data);
        }
    }

}
