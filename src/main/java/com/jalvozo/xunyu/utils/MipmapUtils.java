/*
 * Looks up a mipmap resource ID by name; resources and packageName must be set first.
 */
package com.jalvozo.xunyu.utils;

import android.content.res.Resources;

public final class MipmapUtils {
    public static Resources resources;
    public static String packageName;

    public static int getMipmapId(String name) {
        return resources.getIdentifier(name, "mipmap", packageName);
    }
}
