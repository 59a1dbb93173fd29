// Stand-in for the microblog app's SDK: its "is the SDK initialized" check. b() throws until a registration
// (IWBAPI.registerApp) has completed.
package com.sina.weibo.sdk;

public class a {
    /** Set once a registration completes. */
    public static volatile boolean registered;

    public static void b() {
        if (!registered) {
            throw new IllegalStateException("sdk not initialized");
        }
    }
}
