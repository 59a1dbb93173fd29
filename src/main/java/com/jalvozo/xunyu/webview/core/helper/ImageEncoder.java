/*
 * Converts a list of page image items into base64 on a background thread and hands the resulting
 * JSON text back on the handler's thread. read fetches the bytes from a url or a local file, and
 * encodeImages encodes them and adds them to each item's JSON.
 */
package com.jalvozo.xunyu.webview.core.helper;

import android.os.Handler;
import android.util.Base64;

import com.jalvozo.xunyu.webview.ResponseCallback;
import com.jalvozo.xunyu.webview.host.model.ShareItem;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ImageEncoder {
    /**
     * Reads each item's image off the main thread and answers, through the handler, the items as
     * a JSON array with each image in "base64" ("" when it cannot be read).
     */
    public static void encodeImages(List<ShareItem> items, ResponseCallback callback, Handler handler) {
        // A new thread per call, so network and file reads never block the caller.
        new Thread(() -> {
            JSONArray result = new JSONArray();
            for (ShareItem item : items) {
                String base64 = "";
                try {
                    base64 = Base64.encodeToString(read(item.getUrl()), Base64.NO_WRAP);
                } catch (Exception e) {
                    // A failed read is logged and the item is still answered, with "" as its
                    // image.
                    Logger.e(e, "encode " + item.getUrl());
                }
                try {
                    // put adds the key to the item's own JSONObject and returns it, so the
                    // caller's items carry "base64" afterwards too.
                    result.put(item.getJson().put("base64", base64));
                } catch (JSONException e) {
                    // the key is never null
                }
            }
            // The callback runs once per call, on the handler's thread, only after every item is
            // done.
            handler.post(() -> callback.onResponse(result.toString()));
        }).start();
    }

    private static byte[] read(String url) throws Exception {
        // A string containing "://" is opened as a url, anything else as a file path such as
        // "/sdcard/a.png"; the stream is closed either way.
        try (InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
