/*
 * Debug logging under the tag "Captain": d joins its arguments into one message and writes nothing
 * unless DEBUG is true.
 */
package com.baidu.android.captain;

class Log {

    private static boolean DEBUG;

    private static final String TAG = "Captain";

    static void d(Object... object) {
        if (DEBUG) {
            StringBuilder builder = new StringBuilder();
            for (Object obj : object) {
                builder.append(obj);
            }
            android.util.Log.d(TAG, builder.toString());
        }
    }

    static boolean isDebug() {
        return DEBUG;
    }
}
