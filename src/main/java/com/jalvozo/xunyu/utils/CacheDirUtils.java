/*
 * Returns a named subdirectory of the app's cache, on external storage when it is mounted and in
 * internal storage otherwise, and creates the directory if it does not yet exist.
 */
package com.jalvozo.xunyu.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirUtils {

    public static File getCacheDir(final Context context, final String uniqueName) {
        final File file;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(context.getExternalCacheDir(), uniqueName);
        } else {
            file = new File(context.getCacheDir(), uniqueName);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

}
