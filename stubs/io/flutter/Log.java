// Stands in for the Flutter embedding's Log: writes through android.util.Log.
package io.flutter;

public final class Log {
    private Log() {}

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
