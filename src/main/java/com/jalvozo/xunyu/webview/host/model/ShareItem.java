package com.jalvozo.xunyu.webview.host.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One image a page hands over ({"url": image url or file path, ...}); the answer is the same
 * object with "base64" added.
 */
public class ShareItem {
    private final JSONObject json;

    public ShareItem(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getUrl() {
        return json.optString("url");
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(getUrl());
    }
}
