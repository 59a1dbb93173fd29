/*
 * Callback given the platform id of the share tile the user tapped.
 */
package com.jalvozo.xunyu.share.share;

public interface PlatformSelectListener {
    void onSelected(int targetPlatform);
}
