package com.jalvozo.xunyu.webview.host;

/**
 * Marks an activity that hosts BaseWebFragment and takes its calls.
 */
public interface ActivityCallback {
}
