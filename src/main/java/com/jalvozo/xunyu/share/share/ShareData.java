/*
 * Plain holder for a share's title, description and thumbnail bitmap.
 */
package com.jalvozo.xunyu.share.share;

import android.graphics.Bitmap;

public class ShareData {
    public String title;
    public String description;
    public Bitmap thumbnail;
}
