/*
 * Action a custom share tile runs when tapped, in place of a platform selection.
 */
package com.jalvozo.xunyu.share.share;

public interface ShareCallback {
    public void onTrigger();
}
