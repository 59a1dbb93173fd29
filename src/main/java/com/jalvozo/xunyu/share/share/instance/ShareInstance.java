package com.jalvozo.xunyu.share.share.instance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;

/**
 * One share platform. ShareManager builds one per share, runs it inside TransferActivity and
 * recycles it when the share ends.
 */
public interface ShareInstance {

    void shareText(int platform, String text, Activity activity, ShareListener listener);

    void shareImage(int platform, ShareImageObject imageObject, Activity activity, ShareListener listener);

    /**
     * ShareManager passes title, subtitle, targetUrl in that order.
     */
    void shareMedia(int platform, String title, String subtitle, String targetUrl, ShareImageObject imageObject, Activity activity, ShareListener listener);

    void shareVideo(int platform, String title, String summary, ShareData shareData, Activity activity, ShareListener listener);

    /**
     * The answer of the other app, as TransferActivity receives it.
     */
    void handleResult(Intent data);

    boolean isInstall(Context context);

    void recycle();
}
