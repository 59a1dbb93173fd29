/*
 * Checked exception that pairs a message with the platform code it concerns; only this package can
 * construct it.
 */
package com.jalvozo.xunyu.share;

public class ShareException extends Exception {
    private int mPlatform;

    ShareException(String message, int platform) {
        super(message);
        mPlatform = platform;
    }

    public int getPlatform() {
        return mPlatform;
    }
}
