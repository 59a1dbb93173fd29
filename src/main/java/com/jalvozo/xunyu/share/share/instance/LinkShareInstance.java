/*
 * Implements ShareInstance so that a media share copies a link to the clipboard and closes the
 * activity. The text, image, video and result hooks do nothing, and isInstall always returns true.
 * The context from the constructor is kept until recycle clears it, so shareMedia must run before
 * recycle.
 */
package com.jalvozo.xunyu.share.share.instance;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;
import com.jalvozo.xunyu.utils.SystemUtils;

public class LinkShareInstance implements ShareInstance {

    private Context context;


    public LinkShareInstance(Context context) {
        this.context = context;
    }

    @Override
    public void recycle() {
        this.context = null;
    }

    @Override
    public void shareText(int platform, String content, Activity activity, ShareListener listener) {

    }

    @Override
    public void shareImage(int platform, ShareImageObject imageObject, Activity activity, ShareListener listener) {

    }

    @Override
    public void shareMedia(int platform, String title, String subtitle, String targetUrl, ShareImageObject imageObject, Activity activity, ShareListener listener) {
        // Uses the stored context, not the activity; after recycle has set it to null this call
        // would throw.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The title and the target url are joined with no separator. A null part appears as the text "null".
        ClipData clipData = ClipData.newPlainText("linkShare", title + targetUrl);
        cm.setPrimaryClip(clipData);
        SystemUtils.showToast(context, "链接已复制，快去粘贴吧！");
        // The hosting activity is closed right after the copy, and the listener is not called on
        // this path.
        activity.finish();
    }

    @Override
    public void shareVideo(int platform, String title, String summary, ShareData shareData, Activity activity, ShareListener listener) {

    }

    @Override
    public void handleResult(Intent data) {

    }

    @Override
    public boolean isInstall(Context context) {
        return true;
    }
}
