/*
 * Runs one share at a time through static state. Each public share method records the share type,
 * the platform, the content and a wrapped callback, then starts TransferActivity. startShare,
 * given the hosting activity, checks that the target app is installed, creates the platform's
 * ShareInstance and dispatches on the share type. handleResult passes incoming results to that
 * active instance. The wrapped callback resets the shared state when a share ends, so a second
 * share started before the first ends overwrites the first one's content and callback.
 */
package com.jalvozo.xunyu.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.baidu.duer.share.share.instance.WeiboShareInstance;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;
import com.jalvozo.xunyu.share.share.instance.DefaultShareInstance;
import com.jalvozo.xunyu.share.share.instance.LinkShareInstance;
import com.jalvozo.xunyu.share.share.instance.SMSShareInstance;
import com.jalvozo.xunyu.share.share.instance.SaveAlbumInstance;
import com.jalvozo.xunyu.share.share.instance.ShareInstance;
import com.jalvozo.xunyu.share.share.instance.WechatShareInstance;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class ShareManager {

    public static final int PLATFORM_WECHAT = 1;//微信好友
    public static final int PLATFORM_WX_MOMENT = 2;//微信朋友圈
    public static final int PLATFORM_WEIBO = 3;//微博
    public static final int PLATFORM_SMS = 4;//短信
    public static final int PLATFORM_POSTER = 5;//分享链接
    public static final int PLATFORM_SAVE_TO_GALLERY = 7;//分享到相册




    /**
     * Selects the branch in startShare: 1 image, 2 text, 3 media link, 4 video; any other value
     * shares nothing.
     */
    private static int shareType;
    private static int platform;

    private static String shareText;

    private static String summary;
    private static String title;
    private static String subtitle;
    private static String targetUrl;
    /**
     * reset recycles the bitmap this object holds, if there is one that is not yet recycled, and
     * then drops the object.
     */
    private static ShareImageObject imageObject;

    private static ShareData videoObject;

    /**
     * Created by startShare and kept so that handleResult can forward results to it and reset can
     * recycle it.
     */
    private static ShareInstance activeInstance;

    /**
     * Holds the CallbackWrapper around the caller's listener; reset sets it back to null.
     */
    public static ShareListener shareCallback;

    static void startShare(Activity context) {
        // A null callback means no share is pending, for example once reset has run, so the
        // activity closes without doing anything.
        if (shareCallback == null) {
            context.finish();
            return;
        }

        // Weibo is checked by package name before any instance is built; the instance's own
        // isInstall check below then covers every platform.
        if (platform == ShareManager.PLATFORM_WEIBO && !ShareManager.isWeiboInstalled(context)) {
            shareCallback.onError(new ShareException("The application is not install", platform));
            context.finish();
            return;
        }
        activeInstance = createInstance(platform, context);
        if (!activeInstance.isInstall(context)) {
            shareCallback.onError(new ShareException("The application is not install", platform));
            context.finish();
            return;
        }

        // Only for the two WeChat platforms is the activity finished before the share is
        // dispatched; for the other platforms it stays open.
        if (platform == PLATFORM_WECHAT
                || platform == PLATFORM_WX_MOMENT) {
            context.finish();
        }

        switch (shareType) {
            case 1:
                activeInstance.shareImage(platform, imageObject, context, shareCallback);
                break;
            case 2:
                activeInstance.shareText(platform, shareText, context, shareCallback);
                break;
            case 3:
                activeInstance.shareMedia(platform, title, subtitle, targetUrl, imageObject, context, shareCallback);
                break;
            case 4:
                activeInstance.shareVideo(platform, title, summary, videoObject, context, shareCallback);
                break;

        }
    }

    /**
     * Every public share method routes the caller's listener through here, so ending a share
     * always passes through reset.
     */
    private static ShareListener wrapCallback(ShareListener originalCallback) {
        return new CallbackWrapper(originalCallback);
    }

    /**
     * Weibo and WeChat instances take their keys from a freshly loaded ShareConfig. Both WeChat
     * platforms use the same instance type, and any unlisted code falls back to
     * DefaultShareInstance.
     */
    private static ShareInstance createInstance(int platform, Context context) {
        ShareConfig config = new ShareConfig().loadDefaults();
        switch (platform) {
            case PLATFORM_WEIBO:
                return new WeiboShareInstance(context, config.getWeiboAppKey());
            case PLATFORM_WECHAT:
            case PLATFORM_WX_MOMENT:
                return new WechatShareInstance(context, config.getWxAppId());
            case PLATFORM_SMS:
                return new SMSShareInstance(context);
            case PLATFORM_POSTER:
                return new LinkShareInstance(context);
            case PLATFORM_SAVE_TO_GALLERY:
                return  new SaveAlbumInstance(context);
        }
        return new DefaultShareInstance();
    }

    /**
     * Has three outcomes: data goes to the active instance; null data is logged as an error except
     * for Weibo; non-null data with no active instance is logged as an unknown error.
     */
    public static void handleResult(Intent data) {
        if (activeInstance != null && data != null) {
            activeInstance.handleResult(data);
        } else if (data == null) {
            if (platform != PLATFORM_WEIBO) {
                ShareLog.logError("Handle the result, but the data is null, please check you app id");
            }
        } else {
            ShareLog.logError("Unknown error");
        }
    }

    /**
     * Only WeChat and Weibo are checked against the device. 0 is always available; SMS, poster,
     * gallery and any other code report false.
     */
    public static boolean isPlatformAvailable(int platform, Context context) {
        boolean value;
        switch (platform) {
            case PLATFORM_WECHAT:
            case PLATFORM_WX_MOMENT:
                value = isWeChatInstalled(context);
                break;
            case PLATFORM_WEIBO:
                value = isWeiboInstalled(context);
                break;
            case 0:
                value = true;
                break;
            default:
                value = false;
                break;
        }
        return value;
    }

    @Deprecated
    public static boolean isWeiboInstalled(Context context) {
        return AppInfoUtils.isPackageInstalled(context, "com.sina.weibo");
    }

    @Deprecated
    public static boolean isWeChatInstalled(Context context) {
        ShareConfig policy = new ShareConfig().loadDefaults();
        return WXAPIFactory.createWXAPI(context, policy.getWxAppId(), true).isWXAppInstalled();
    }

    /**
     * The map always gets the category entry. ext1 is added only when ext0 is non-null, and ext2
     * only when both are, so ext0 = null drops all three extras.
     */
    public static void reportEvent(String eventId, Map<String, Object> attributes, Object ext0, Object ext1, Object ext2) {
        Map<String, Object> reportValue = new HashMap<>();
        reportValue.put("XCategory", "分享");
        if (ext0 != null) {
            reportValue.put("ext0", ext0);
            if (ext1 != null) {
                reportValue.put("ext1",ext1);
                if (ext2 != null) {
                    reportValue.put("ext2", ext2);
                }
            }
        }

    }

    /**
     * Clears the callback, title, summary and target URL, then releases the image bitmap and the
     * active instance. Until a share method runs again, startShare just finishes the activity.
     */
    public static void reset() {
        shareCallback = null;
        title = null;
        summary = null;
        targetUrl = null;
        if (imageObject != null) {
            if (imageObject.getBitmap()!= null && !imageObject.getBitmap().isRecycled()) {
                imageObject.getBitmap().recycle();
            }
            imageObject = null;
        }

        if (activeInstance != null) {
            activeInstance.recycle();
            activeInstance = null;

        }
    }


    /**
     * Each share method sets the fields its shareType branch reads, then starts TransferActivity;
     * it returns before any sharing happens.
     */
    public static void shareBitmap(Context context, int platform, Bitmap bitmap, ShareListener callback) {
        ShareManager.shareType = 1;
        ShareManager.platform = platform;
        ShareManager.imageObject = new ShareImageObject(bitmap);
        ShareManager.shareCallback = ShareManager.wrapCallback(callback);

        context.startActivity(TransferActivity.newIntent(context, 798));
    }

    /**
     * Same as shareBitmap, except that the image object is built from a URL string.
     */
    public static void shareImageUrl(Context context, int platform, String shareImageUrl, ShareListener callback) {
        ShareManager.shareType = 1;
        ShareManager.platform = platform;
        ShareManager.imageObject = new ShareImageObject(shareImageUrl);
        ShareManager.shareCallback = ShareManager.wrapCallback(callback);
        context.startActivity(TransferActivity.newIntent(context, 798));
    }


    /**
     * Branch 2 reads only shareText, so imageObject and the media fields are left as they were.
     */
    public static void shareTextContent(Context context, int platform, String content, ShareListener callback) {
        ShareManager.shareType = 2;
        ShareManager.shareText = content;
        ShareManager.platform = platform;
        ShareManager.shareCallback = ShareManager.wrapCallback(callback);
        context.startActivity(TransferActivity.newIntent(context, 798));
    }


    /**
     * The parameter order is title, targetUrl, subtitle, img, while startShare passes them on as
     * title, subtitle, targetUrl.
     */
    public static void shareMediaLink(Context context, int platform, String title, String targetUrl, String subtitle, String img, ShareListener callback) {
        ShareManager.shareType = 3;
        ShareManager.platform = platform;
        ShareManager.imageObject = new ShareImageObject(img);
        ShareManager.targetUrl = targetUrl;
        ShareManager.subtitle = subtitle;
        ShareManager.title = title;
        ShareManager.shareCallback = ShareManager.wrapCallback(callback);
        context.startActivity(TransferActivity.newIntent(context, 798));
    }


    /**
     * 包装原回调，分享结束时先重置分享状态
     */
    private static class CallbackWrapper extends ShareListener {
        /**
         * The caller's listener, which gets every event after the logging and any reset.
         */
        private final ShareListener delegate;

        CallbackWrapper(ShareListener delegate) {
            this.delegate = delegate;
        }

        /**
         * reset runs before the delegate is called, so the delegate sees the shared fields already
         * cleared and can start a new share.
         */
        @Override
        public void onCancel() {
            ShareLog.logInfo("call share cancel");
            ShareManager.reset();
            this.delegate.onCancel();
        }

        /**
         * A toast appears only for the not-installed ShareException raised by startShare, matched
         * by its exact message; every error reaches the delegate after reset.
         */
        @Override
        public void onError(Exception exception) {
            ShareLog.logInfo("call share failure");
            ShareManager.reset();
            if (exception instanceof ShareException) {
                if ("The application is not install".equals(exception.getMessage())) {
                    SystemUtils.showToast(BaseApplication.appContext, "您没有安装对应app");
                }
            }
            this.delegate.onError(exception);

        }

        /**
         * No reset here, because a share that has started is still in progress.
         */
        @Override
        public void onStart() {
            ShareLog.logInfo("call share request");
            this.delegate.onStart();
        }

        @Override
        public void onSuccess() {
            ShareLog.logInfo("call share success");
            ShareManager.reset();
            this.delegate.onSuccess();
        }

    }


}
