package com.jalvozo.xunyu.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.share.model.PlatformModel;
import com.jalvozo.xunyu.share.share.ForwardingShareListener;
import com.jalvozo.xunyu.share.share.PlatformSelectListener;
import com.jalvozo.xunyu.share.share.ShareDialog;
import com.jalvozo.xunyu.share.share.ShareListener;
import com.jalvozo.xunyu.utils.SystemUtils;

import java.util.Map;

import com.orhanobut.logger.Logger;

public class ShareProviderImpl implements ShareProvider {
    /**
     * Reads listener only when an event arrives, so setCallback can still take effect after a
     * share starts; with no listener the event is only logged. A null exception gives an empty
     * error message.
     */
    final ShareListener shareCallback = new ShareListener() {
        @Override
        public void onCancel() {
            Logger.d("shareCancel");
            if (listener != null) {
                listener.onResult(new ShareResult(ShareResult.TYPE_CANCEL));
            }
        }

        @Override
        public void onError(Exception exception) {
            Logger.e(exception, "shareFailure");
            if (listener != null) {
                listener.onResult(new ShareResult(ShareResult.TYPE_FAIL, exception == null ? "" : exception.getMessage()));
            }
        }

        @Override
        public void onSuccess() {
            Logger.d("shareSuccess");
            if (listener != null) {
                listener.onResult(new ShareResult(ShareResult.TYPE_SUCCESS));
            }
        }
    };
    private ShareCallback listener;
    /**
     * Both page fields come from onPageShown; click events are reported only when both are
     * non-empty.
     */
    private String pageTitle;
    private String pageUrl;

    @Override
    public void setCallback(ShareCallback callback) {
        listener = callback;
    }

    /**
     * 根据分享的文字显示分享面板
     * @param activity
     * @param text
     */
    @Override
    public void shareText(final Activity activity, final String text) {
        // Offers WeChat friends, WeChat Moments and Weibo; the text share is started before the
        // click is reported.
        ShareDialog dialog = ShareDialog.create(activity);
        dialog.setModels(toPlatformModels(new int[]{ShareManager.PLATFORM_WECHAT, ShareManager.PLATFORM_WX_MOMENT, ShareManager.PLATFORM_WEIBO}));
        dialog.showWithListener(new PlatformSelectListener() {
            @Override
            public void onSelected(int platform) {
                ShareManager.shareTextContent(activity, platform, text, shareCallback);
                if (!TextUtils.isEmpty(pageUrl) && !TextUtils.isEmpty(pageTitle)) {
                    ShareManager.reportEvent("dueros://app_share/ShareItemClicked", null, pageTitle, pageUrl, platformName(platform));
                }
            }
        });
    }

    /**
     * 分享图片
     * @param activity
     * @param ids 可分享的目标平台ID，为空时使用默认平台
     * @param imageUrl 分享图片的url
     * @param isShowSchematic 为true时分享面板加载该图片
     * @param message 不为空时选择平台后只以Toast展示该信息
     */
    @Override
    public void shareImage(final Activity activity, int[] ids, final String imageUrl, boolean isShowSchematic, final String message) {
        // A null or empty image shows no dialog.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        int[] targetIds = ids;
        // Null or empty ids fall back to the defaults, so ids {} offers WeChat, Moments, Weibo and
        // gallery.
        if (targetIds == null || targetIds.length == 0) {//默认全选
            targetIds = new int[]{ShareManager.PLATFORM_WECHAT, ShareManager.PLATFORM_WX_MOMENT, ShareManager.PLATFORM_WEIBO, ShareManager.PLATFORM_SAVE_TO_GALLERY};
        }
        ShareDialog dialog = ShareDialog.create(activity);
        dialog.setModels(toPlatformModels(targetIds));
        if (isShowSchematic) {
            dialog.loadSchematicImage(imageUrl);
        }
        dialog.showWithListener(new PlatformSelectListener() {
            @Override
            public void onSelected(int platform) {
                // The try covers decoding and starting the share. Base64.decode throws
                // IllegalArgumentException on malformed input, and the catch reports that through
                // shareCallback.
                try {
                    if (!TextUtils.isEmpty(pageUrl) && !TextUtils.isEmpty(pageTitle)) {
                        ShareManager.reportEvent("dueros://app_share/ShareItemClicked", null, pageTitle, pageUrl, platformName(platform));
                    }
                    // A non-empty message replaces the share entirely: the click is reported and
                    // the toast shown, but no share starts.
                    if (!TextUtils.isEmpty(message)) {
                        SystemUtils.showToast(activity, message);
                        return;
                    }
                    if (imageUrl.startsWith("base64://")) {
                        String base64Str = imageUrl.substring(9);
                        if(TextUtils.isEmpty(base64Str)){
                            shareCallback.onError(new Exception("base64 param is empty !!" + imageUrl));
                            return;
                        }
                        Bitmap bitmap = base64ToBitmap(base64Str);
                        if(bitmap == null){
                            shareCallback.onError(new Exception("base64ToBitmap  is error bitmap is empty !!"));
                            return;
                        }
                        ShareManager.shareBitmap(activity, platform, bitmap, new ForwardingShareListener(shareCallback));
                    } else {
                        ShareManager.shareImageUrl(activity, platform, imageUrl, new ForwardingShareListener(shareCallback));
                    }
                } catch (Exception e) {
                    Logger.t("ShareProviderImpl").e(e, "shareImage");
                    shareCallback.onError(e);
                }
            }
        });
    }

    @Override
    public void openMiniProgram(String userName, String path) {
        // Uses the application context, so no activity is needed. Without WeChat only a hint toast
        // appears, and nothing reaches the listener.
        if (!isWeChatInstalled(BaseApplication.appContext)) {
            SystemUtils.showToast(BaseApplication.appContext, R.string.share_install_weixin_hint);
            return;
        }

        String appId = getWeChatAppId();
        IWXAPI api = WXAPIFactory.createWXAPI(BaseApplication.appContext, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Opens the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /**
     * 根据imageurl分享图片
     * @param activity
     * @param imageUrl
     */
    @Override
    public void shareImageUrl(final Activity activity, final String imageUrl) {
        // An empty URL shows nothing. Unlike shareImage, the platform list is fixed and the
        // gallery is not offered.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        ShareDialog dialog = ShareDialog.create(activity);
        dialog.setModels(toPlatformModels(new int[]{ShareManager.PLATFORM_WECHAT, ShareManager.PLATFORM_WX_MOMENT, ShareManager.PLATFORM_WEIBO}));
        dialog.showWithListener(new PlatformSelectListener() {
            @Override
            public void onSelected(int platform) {
                try {
                    if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                        ShareManager.shareImageUrl(activity, platform, imageUrl, shareCallback);
                    } else if (imageUrl.startsWith("base64://")) {
                        String base64Str = imageUrl.substring(9);
                        if(TextUtils.isEmpty(base64Str)){
                            shareCallback.onError(new Exception("base64 param is empty !!" + imageUrl));
                            return;
                        }
                        Bitmap bitmap = base64ToBitmap(base64Str);
                        if(bitmap == null){
                            shareCallback.onError(new Exception("base64ToBitmap  is error bitmap is empty !!"));
                            return;
                        }
                        ShareManager.shareBitmap(activity, platform, bitmap, shareCallback);
                    } else {
                        shareCallback.onError(new Exception("imageUrl is illegal !!" + imageUrl));
                    }
                    // The click is reported after the share attempt and also after the illegal-URL
                    // error, but not when a base64 check returns early.
                    if (!TextUtils.isEmpty(pageUrl) && !TextUtils.isEmpty(pageTitle)) {
                        ShareManager.reportEvent("dueros://app_share/ShareItemClicked", null, pageTitle, pageUrl, platformName(platform));
                    }
                } catch (Exception e) {
                    Logger.t("ShareProviderImpl").e(e, "shareImage");
                    shareCallback.onError(e);
                }
            }
        });
    }

    @Override
    public void shareMedia(final Activity activity, final String title, final String targetUrl, final String subtitle, final String imageUrl) {
        // Adds the poster link platform to the three usual ones; none of the inputs is checked
        // here.
        ShareDialog dialog = ShareDialog.create(activity);
        dialog.setModels(toPlatformModels(new int[]{ShareManager.PLATFORM_WECHAT, ShareManager.PLATFORM_WX_MOMENT, ShareManager.PLATFORM_WEIBO, ShareManager.PLATFORM_POSTER}));
        dialog.showWithListener(new PlatformSelectListener() {
            @Override
            public void onSelected(int platform) {
                ShareManager.shareMediaLink(activity, platform, title, targetUrl, subtitle, imageUrl, shareCallback);
                if (!TextUtils.isEmpty(pageUrl) && !TextUtils.isEmpty(pageTitle)) {
                    ShareManager.reportEvent("dueros://app_share/ShareItemClicked", null, pageTitle, pageUrl, platformName(platform));
                }
            }
        });
    }

    @Override
    public void trackEvent(final String eventId, final Map<String, Object> attributes, final Object ext0, final Object ext1, final Object ext2) {
        // Passes straight through to ShareManager.reportEvent.
        ShareManager.reportEvent(eventId, attributes, ext0, ext1, ext2);
    }

    @Override
    public void onPageShown(final String title, final String url) {
        // The page values are stored before the report, so later picks in any dialog carry them
        // until the next call.
        pageUrl = url;
        pageTitle = title;
        ShareManager.reportEvent("dueros://app_share/PageShown", null, title, url, null);
    }

    /**
     * Decodes with Base64.DEFAULT. BitmapFactory returns null for bytes that are not an image, and
     * the callers check for that.
     */
    public Bitmap base64ToBitmap(String base64Data) {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Reads the WeChat id from a freshly loaded ShareConfig on each call.
     */
    public String getWeChatAppId() {
        ShareConfig policy = new ShareConfig().loadDefaults();
        return policy.getWxAppId();
    }

    /**
     * Goes through ShareManager.isPlatformAvailable, which asks the WeChat SDK.
     */
    public boolean isWeChatInstalled(Context context) {
        return ShareManager.isPlatformAvailable(ShareManager.PLATFORM_WECHAT, context);
    }

    /**
     * Builds one model per id in the same order, so the dialog order follows the array. A null
     * array would throw; shareImage avoids this by substituting its defaults.
     */
    PlatformModel[] toPlatformModels(int[] ids) {
        PlatformModel[] platformModels = new PlatformModel[ids.length];
        for (int i = 0; i < ids.length; i++) {
            platformModels[i] = new PlatformModel(ids[i]);
        }
        return platformModels;
    }

    /**
     * Maps a platform code to the name used in click events. For example, PLATFORM_WX_MOMENT (2)
     * gives "WECHAT_CIRCLE", and unknown codes give an empty string.
     */
    public String platformName(int platform) {

        String platformId;
        switch (platform){
            case ShareManager.PLATFORM_WECHAT:
                platformId="WECHAT";
                break;
            case ShareManager.PLATFORM_WX_MOMENT:
                platformId="WECHAT_CIRCLE";
                break;
            case ShareManager.PLATFORM_WEIBO:
                platformId="WEIBO";
                break;
            case ShareManager.PLATFORM_SMS:
                platformId="MESSAGE";
                break;
            case ShareManager.PLATFORM_POSTER:
                platformId="LINK";
                break;
            case ShareManager.PLATFORM_SAVE_TO_GALLERY:
                platformId="SAVE_ALBUM";
                break;
            default:
                platformId="";

        }
        return  platformId;
    }

}
