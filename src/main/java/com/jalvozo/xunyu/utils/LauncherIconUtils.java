/*
 * Returns the fixed icon name "ic_launcher"; the context is not used.
 */
package com.jalvozo.xunyu.utils;

import android.content.Context;

public class LauncherIconUtils {

    public static String getLauncherIconName(Context context) {

        return "ic_launcher";


    }

}
