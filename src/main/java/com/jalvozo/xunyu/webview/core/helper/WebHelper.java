/*
 * Turns a page's JSON request into an app scheme url and hands it to SchemeDispatcher to open the
 * named local page.
 */
package com.jalvozo.xunyu.webview.core.helper;

import android.app.Activity;
import android.net.Uri;

import com.jalvozo.xunyu.scheme.SchemeDispatcher;
import com.jalvozo.xunyu.webview.host.ToolbarConfig;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;

import java.util.Iterator;

public class WebHelper {
    /**
     * Opens the local page a page names ({"page": ..., "interface": ..., other params}) as
     * "xunyuapp://open_local_page?page=...&..." through SchemeDispatcher.
     */
    public void openLocalPage(String msg, Activity activity, ToolbarConfig host) {
        try {
            JSONObject json = new JSONObject(msg);
            Uri.Builder builder = new Uri.Builder().scheme("xunyuapp").authority("open_local_page");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.appendQueryParameter(key, json.optString(key));
            }
            SchemeDispatcher.getInstance().dispatch(builder.build().toString());
        } catch (Exception e) {
            // Bad JSON is logged and nothing is dispatched.
            Logger.e(e, "openLocalPage " + msg);
        }
    }
}
