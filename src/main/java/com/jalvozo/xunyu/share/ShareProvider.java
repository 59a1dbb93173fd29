/*
 * Contract for a share entry point. A caller sets one ShareCallback and then, from an Activity,
 * asks for a text, image, image-URL or media-link share. It can also open a WeChat mini program,
 * report analytics events and record the current page with onPageShown.
 */
package com.jalvozo.xunyu.share;

import android.app.Activity;

import java.util.Map;

public interface ShareProvider {
    /**
     * 设置分享结果回调。
     * @param callback 回调方法。
     */
    void setCallback(ShareCallback callback);

    void shareText(Activity activity, String text);

    /**
     * 展示分享界面，指定可以分享的目标平台。
     * @param platforms 可以分享的目标平台ID，为空时使用默认平台。
     * @param image 分享的图片，支持链接和base64://协议的数据。
     * @param isShowSchematic 为true时分享面板加载该图片。
     * @param message 不为空时选择平台后只以Toast展示该信息。
     */
    void shareImage(Activity context, int[] platforms, String image, boolean isShowSchematic, String message);

    void openMiniProgram(String userName, String path);

    void shareImageUrl(Activity activity, String shareImagePath);

    void shareMedia(Activity activity, String title,  String targetUrl,String subtitle,String imgUrl);


    void trackEvent(String eventId, Map<String, Object> attributes, Object ext0, Object ext1, Object ext2);


    void onPageShown(String title, String url);

}
