package com.jalvozo.xunyu.share;

/**
 * Receives the outcome of a share started through ShareProvider.
 */
public interface ShareCallback {

    /**
     * 分享结果回调
     * @param result 分享结果
     */
    void onResult(ShareResult result);
}
