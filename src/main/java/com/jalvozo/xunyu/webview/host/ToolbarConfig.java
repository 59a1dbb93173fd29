package com.jalvozo.xunyu.webview.host;

/**
 * The web page's host toolbar, as BaseWebFragment sets it for the page.
 */
public interface ToolbarConfig {
    void setLeftLabel(String text, String textColor, String callback);

    void setLeftImage(String iconUrl, String callback);

    void setRightLabel(String text, String textColor, String callback);

    void setRightImage(String imageUrl, String content);

    int getAudioType();
}
