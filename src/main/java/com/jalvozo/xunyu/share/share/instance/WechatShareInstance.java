/*
 * Turns text, an image or a web link into a WeChat media message and sends it with the SDK handle
 * made in the constructor. Image and link shares first get a bitmap through loadBitmap, which may
 * answer at once or later from Glide, then shrink it to a thumbnail and call send. send stores the
 * listener in a field, so handleResult reports WeChat's later answer to the listener of the most
 * recent send. recycle detaches the handle once the share is over.
 */
package com.jalvozo.xunyu.share.share.instance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalvozo.xunyu.share.ShareManager;
import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.function.Consumer;

/**
 * Shares through the WeChat open SDK: platform 1 to a chat, 2 to Moments. WeChat's answer comes
 * back through TransferActivity to handleResult, which reports it to the share's listener.
 */
public class WechatShareInstance implements ShareInstance {
    /**
     * Longest side of a thumbnail in pixels; thumb scales so the larger of width and height
     * becomes this.
     */
    private static final int THUMB_SIZE = 150;
    private final IWXAPI api;
    /**
     * Set by each send and read by handleResult; it is null until the first send, and an answer
     * arriving then is dropped.
     */
    private ShareListener listener;

    public WechatShareInstance(Context context, String appId) {
        // The handle is created and the app id registered before any request goes out; every send,
        // install check and answer uses this handle.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    @Override
    public void shareText(int platform, String text, Activity activity, ShareListener listener) {
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(text));
        message.description = text;
        send(platform, message, listener);
    }

    @Override
    public void shareImage(int platform, ShareImageObject imageObject, Activity activity, ShareListener listener) {
        loadBitmap(activity, imageObject, bitmap -> {
            // An image share cannot go out without its picture, so a missing or failed load ends
            // with onError and nothing is sent.
            if (bitmap == null) {
                listener.onError(new Exception("share image load failed"));
                return;
            }
            WXMediaMessage message = new WXMediaMessage(new WXImageObject(bitmap));
            // The full bitmap goes into the image object and a scaled copy becomes the thumbnail.
            message.setThumbImage(thumb(bitmap));
            send(platform, message, listener);
        });
    }

    @Override
    public void shareMedia(int platform, String title, String subtitle, String targetUrl, ShareImageObject imageObject, Activity activity, ShareListener listener) {
        loadBitmap(activity, imageObject, bitmap -> {
            WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(targetUrl));
            message.title = title;
            message.description = subtitle;
            // A link share still goes out without a picture; only the thumbnail is left off.
            if (bitmap != null) {
                message.setThumbImage(thumb(bitmap));
            }
            send(platform, message, listener);
        });
    }

    // Video sharing is not supported here; does nothing
    @Override
    public void shareVideo(int platform, String title, String summary, ShareData shareData, Activity activity, ShareListener listener) {
    }

    private void send(int platform, WXMediaMessage message, ShareListener listener) {
        // Stored before sending so handleResult can reach this share's listener when WeChat
        // answers.
        this.listener = listener;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds tags the request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // Any platform value other than the Moments constant goes to a chat.
        req.scene = platform == ShareManager.PLATFORM_WX_MOMENT
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A false result means the request did not reach WeChat, so the error is reported now;
        // otherwise the outcome arrives later through handleResult.
        if (!api.sendReq(req)) {
            listener.onError(new Exception("Wx sent failed"));
        }
    }

    /**
     * Hands on the bitmap, or loads the path or url (null when there is none or it fails).
     */
    private void loadBitmap(Activity activity, ShareImageObject imageObject, Consumer<Bitmap> consumer) {
        // No image object gives null, a ready bitmap is used as is, and an empty path or url hands
        // on the object's bitmap, which is null here. All three answer at once without Glide.
        if (imageObject == null || imageObject.getBitmap() != null || TextUtils.isEmpty(imageObject.getPathOrUrl())) {
            consumer.accept(imageObject == null ? null : imageObject.getBitmap());
            return;
        }
        // The application context, because TransferActivity is finished before a WeChat share.
        Glide.with(activity.getApplicationContext()).asBitmap().load(imageObject.getPathOrUrl())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Glide answers once, either here with the loaded bitmap or in
                        // onLoadFailed with null.
                        consumer.accept(resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        consumer.accept(null);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
    }

    private static Bitmap thumb(Bitmap bitmap) {
        // For a 600x300 bitmap the scale is 150/600 = 0.25, giving 150x75.
        float scale = (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Each side is at least 1 pixel: a 3000x4 bitmap scales by 0.05 to a height that rounds to
        // 0, which becomes 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    @Override
    public void handleResult(Intent data) {
        // handleIntent reads WeChat's answer out of the intent and calls onResp for a response;
        // requests from WeChat are ignored.
        api.handleIntent(data, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                if (listener == null) {
                    return;
                }
                // Success and user cancel have their own callbacks; every other code becomes an
                // error carrying WeChat's code and text.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    listener.onSuccess();
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    listener.onCancel();
                } else {
                    listener.onError(new Exception("errCode=" + resp.errCode + "  errStr=" + resp.errStr));
                }
            }
        });
    }

    @Override
    public boolean isInstall(Context context) {
        // Checked through the SDK handle made in the constructor.
        return api.isWXAppInstalled();
    }

    @Override
    public void recycle() {
        // Detaches the SDK handle once the share is over.
        api.detach();
    }
}
