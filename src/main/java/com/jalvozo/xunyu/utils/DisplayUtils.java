package com.jalvozo.xunyu.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * The framework's status bar height in pixels, or 0 when it has none.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
