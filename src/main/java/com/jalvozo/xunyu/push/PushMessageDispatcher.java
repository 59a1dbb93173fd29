/*
 * Turns a clicked push message into navigation, chosen by its open type. The context is the last
 * tracked activity, or the application context if there is none. Type 2 opens the message center
 * page, type 1 the main screen, type 5 a web page from the payload's url, and type 1000 a scheme
 * link from the payload. Any other type does nothing.
 */
package com.jalvozo.xunyu.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.MainActivity;
import com.jalvozo.xunyu.scheme.SchemeDispatcher;
import com.jalvozo.xunyu.webview.CommonWebActivity;

import com.orhanobut.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageDispatcher {
    public void dispatch(PushMsg message) {
        Log.d("Push","push message:" + message.openType);
        // Serializing to JSON is only for logging; if it fails, the failure is logged and dispatch
        // continues.
        try {
            Logger.t("AppPushDispatchProvider")
                    .d("push message: " + JSON.toJSONString(message));
        } catch (Exception e) {
            Logger.t("AppPushDispatchProvider")
                    .d("parse PushMsg error");
        }

        Context context = ActivityLifecycleManager.getInstance().getLastActivity();
        // A non-activity context is why the intents below add FLAG_ACTIVITY_NEW_TASK in that case;
        // without the flag, starting an activity from such a context fails.
        if (context == null) {
            context = BaseApplication.Companion.getAppContext();
        }

        switch (message.openType) {
            case 2:
                SchemeDispatcher.getInstance().dispatch("xunyuapp://open_flutter_page?page=MessageCenterPage");
                break;

            case 1:
                Intent intent = new Intent(context, MainActivity.class);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                context.startActivity(intent);
                break;

            case 5:
                try {
                    JSONObject payload = new JSONObject(message.openPayload);
                    String url = payload.optString("url");
                    // full_screen defaults to 0 when absent, and a payload with no url opens
                    // nothing. For a url "x" with full_screen 1, the web screen gets web_url "x"
                    // and webview_type 1.
                    int type = payload.optInt("full_screen");

                    if (!TextUtils.isEmpty(url)) {
                        Intent webIntent = new Intent(context, CommonWebActivity.class);
                        webIntent.putExtra("web_url", url);
                        webIntent.putExtra("webview_type", type);
                        if (!(context instanceof Activity)) {
                            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(webIntent);
                    }
                } catch (JSONException e) {
                    Logger.t("AppPushDispatchProvider")
                            .e("get exception here");
                }
                break;

            // The payload url goes to SchemeDispatcher as is. Parse errors and a missing url drop
            // the message without logging.
            case 1000:
                try {
                    JSONObject payload = new JSONObject(message.openPayload);
                    String url = payload.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        SchemeDispatcher.getInstance().dispatch(url);
                    }
                } catch (Exception e) {
                    //nothing
                }
                break;

            default:
                break;
        }
    }
}
