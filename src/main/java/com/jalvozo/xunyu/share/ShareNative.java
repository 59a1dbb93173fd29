/*
 * Loads the shareSecret native library when the class initializes and exposes four native methods,
 * each returning a String.
 */
package com.jalvozo.xunyu.share;

class ShareNative {
    static {
        try {
            System.loadLibrary("shareSecret");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native String getWXSecretKey();

    public native String getWXId();

    public native String getSpeakerWXSecretKey();

    public native String getSpeakerWXId();

}
