/*
 * Null object for ShareInstance. Each share method and handleResult returns at once, and recycle
 * has nothing to release.
 */
package com.jalvozo.xunyu.share.share.instance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;

/**
 * What an unknown platform gets: it shares nothing and is never installed, so ShareManager ends
 * the share with the not-installed error.
 */
public class DefaultShareInstance implements ShareInstance {

    /**
     * The listener is never called from here, so code waiting on it gets no callback from this
     * instance.
     */
    @Override
    public void shareText(int platform, String text, Activity activity, ShareListener listener) {
    }

    @Override
    public void shareImage(int platform, ShareImageObject imageObject, Activity activity, ShareListener listener) {
    }

    @Override
    public void shareMedia(int platform, String title, String subtitle, String targetUrl, ShareImageObject imageObject, Activity activity, ShareListener listener) {
    }

    @Override
    public void shareVideo(int platform, String title, String summary, ShareData shareData, Activity activity, ShareListener listener) {
    }

    @Override
    public void handleResult(Intent data) {
    }

    @Override
    public boolean isInstall(Context context) {
        return false;
    }

    @Override
    public void recycle() {
    }
}
