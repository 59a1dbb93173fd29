/*
 * Keeps a process-wide list of open web page activities so that one page can finish others. Pages
 * add and remove themselves with register and unregister, and handleEvent finishes each listed
 * page whose start intent carries the matching id.
 */
package com.jalvozo.xunyu.webview.core.helper;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The open web pages. A page's closeWebView {"id": ...} closes the pages opened under that id
 * (openWebView's "id", kept as "webview_open_id").
 */
public class WebEventRegistry {
    private static final WebEventRegistry instance = new WebEventRegistry();
    private final List<Activity> pages = new ArrayList<>();

    public static WebEventRegistry getInstance() {
        return instance;
    }

    public void register(Activity page) {
        // A page registered twice is listed once.
        if (!pages.contains(page)) {
            pages.add(page);
        }
    }

    public void unregister(Activity page) {
        pages.remove(page);
    }

    public void handleEvent(Activity from, JSONObject event) {
        String id = event.optString("id");
        // optString gives "" for a missing id, so an event without one closes nothing.
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Loops over a copy so the list may change while pages finish; every matching page closes,
        // not just the first.
        for (Activity page : new ArrayList<>(pages)) {
            if (id.equals(page.getIntent().getStringExtra("webview_open_id"))) {
                page.finish();
            }
        }
    }
}
