/*
 * Opens the system SMS composer with the shared text and watches the SMS content provider so it
 * can report back to the listener. The constructor registers a ContentObserver on the SMS URI when
 * a context is present. Each launch from sendSms records its time, and the observer reports at
 * most one change per launch, and only within 20 seconds of it. shareText stores the listener
 * before sending, so both the error path and the observer can reach it. recycle unregisters the
 * observer, and the image, media, video and result hooks are empty.
 */
package com.jalvozo.xunyu.share.share.instance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;

public class SMSShareInstance implements ShareInstance {

    private Context context;


    private ContentObserver observer;
    /**
     * Wall-clock milliseconds when the composer was last started; zero until the first send.
     */
    private long lastSendTime;
    /**
     * Set equal to lastSendTime once a change for that send has been reported, which blocks
     * repeats.
     */
    private long lastHandledTime;
    private ShareListener callback;

    public SMSShareInstance(Context context) {
        this.context = context;
        registerObserver();
    }

    private void registerObserver() {
        if (context == null) { return; }
        try {
            Uri uri = Uri.parse("content://sms/");
            // An SMS change within 20 seconds of the last send is reported once to the listener
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    // Example: a send at t=1000 ms and a change at t=15000 pass (14000 <= 20000),
                    // but a change at t=25000 is dropped. Before any send, lastSendTime is 0, so
                    // every change is dropped.
                    if (System.currentTimeMillis() - lastSendTime > 20000) {
                        return;
                    }
                    if (lastHandledTime == lastSendTime) {
                        return;
                    }
                    lastHandledTime = lastSendTime;
                    if (callback != null) {
                        // A detected SMS change is reported through onCancel.
                        callback.onCancel();
                    }
                }
            };
            context.getContentResolver().registerContentObserver(uri, true, observer);
        } catch (Exception e) {
        }
    }

    private void unregisterObserver() {
        if (context == null) { return; }
        try {
            context.getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
        }
    }

    public void sendSms(Context context, String phone, String content) {
        try {
            // shareText passes an empty phone, so the URI carries no recipient.
            Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
            messageIntent.putExtra("sms_body", content);
            context.startActivity(messageIntent);
            // Recorded only after startActivity returns, so a launch that throws never arms the
            // observer.
            lastSendTime = System.currentTimeMillis();
        } catch (Exception e) {
            if (callback != null) {
                // Errors go to the listener from the latest shareText; if none is set they are
                // dropped.
                callback.onError(e);
            }
        }
    }

    @Override
    public void recycle() {
        unregisterObserver();
    }

    @Override
    public void shareText(int platform, String content, Activity activity, ShareListener listener) {
        // Must be set before sendSms, because both its error path and the observer read this
        // field.
        this.callback = listener;
        sendSms(context, "", content);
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
        return true;
    }
}
