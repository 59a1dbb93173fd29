/*
 * Describes one tile in the share sheet: a platform id, an optional custom icon and label, and an
 * optional tap callback.
 */
package com.jalvozo.xunyu.share.model;

import androidx.annotation.Keep;

import com.jalvozo.xunyu.share.share.ShareCallback;

@Keep
public class PlatformModel {
    public int platform;
    public String text;
    public int imageId;
    public ShareCallback callback;

    public PlatformModel(int platform, int imageId, String text, ShareCallback callback){
        this.platform = platform;
        this.imageId = imageId;
        this.text = text;
        this.callback = callback;
    }

    /**
     * An imageId of -1 and null text make the dialog use the built-in icon and label for the
     * platform.
     */
    public PlatformModel(int platform) {
        this.platform = platform;
        text = null;
        imageId = -1;
        callback = null;
    }
}
