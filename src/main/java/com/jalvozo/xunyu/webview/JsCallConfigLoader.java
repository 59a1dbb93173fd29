/*
 * Loads the js_call_na.json asset as a JSONArray and keeps it in a lazily created singleton.
 * getCallNativeConfig reads the asset through readAssetText, which opens the stream and joins its
 * lines with readStream. Each stream is closed in a finally block. Read and parse failures are
 * logged and leave the previous value, which stays null until a load succeeds.
 */
package com.jalvozo.xunyu.webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.orhanobut.logger.Logger;

import org.json.JSONArray;

public class JsCallConfigLoader {
    private JSONArray callConfig;
    private static JsCallConfigLoader instance;

    public static JsCallConfigLoader getInstance() {
        if (instance == null) {
            synchronized (JsCallConfigLoader.class) {
                // Checked again inside the class lock, so threads racing on the first call still
                // create one loader.
                if (instance == null) {
                    instance = new JsCallConfigLoader();
                }
            }
        }
        return instance;
    }

    //read multi lines and put into string builder
    private String readStream(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                // Lines are joined with no separator, so a JSON string value that spans lines
                // loses its line breaks; whitespace between tokens does not matter.
                sb.append(line);
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return sb.toString();
    }

    /**
     * load the js-native call config from assets
     *
     * @param context
     */
    public JSONArray getCallNativeConfig(Context context) {
        if (callConfig == null || callConfig.length() > 0) {
            try {
                String jsonStr = readAssetText(context, "js_call_na.json");
                // An empty asset leaves the cached array as it was.
                if (!TextUtils.isEmpty(jsonStr)) {
                    callConfig = new JSONArray(jsonStr);
                }
            } catch (Exception e) {
                Logger.e(e, "get exception here");
            }

        }
        return callConfig;
    }

    /**
     * read asset files, the real method logic
     *
     * @param context
     * @param assetName
     */
    public String readAssetText(Context context, String assetName) throws Exception {
        AssetManager assetManager = context.getResources().getAssets();
        InputStream is = null;
        String content = null;
        try {
            is = assetManager.open(assetName);
            content = readStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return content == null ? "" : content;
    }
}
