package com.baidu.duer.superapp.flutter.channel.flutterexception;

import com.orhanobut.logger.Logger;

/**
 * A Dart error a Flutter page sent over FlutterExceptionChannel; making one reports it to the app's log as an
 * error.
 */
public class FlutterException extends Exception {

    public FlutterException(Long time, String page, String message, String stackTrace) {
        super("Flutter error on page " + page + " at " + time + ": " + message + "\n" + stackTrace);
        Logger.t("FlutterException").e(getMessage());
    }
}
