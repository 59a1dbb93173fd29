/*
 * Holds the app's push state in one process-wide instance and links the push SDK to the backend
 * and to the app's screens. bindPush stores the SDK's channel id and registers the device with the
 * backend. unbindPush sends the matching disconnect request, but only once a channel id is stored.
 * dispatchMessage routes a clicked message through SplashActivity or straight to
 * PushMessageDispatcher. showPermissionDialog prompts for notifications at most once a week; the
 * last prompt time is kept in preferences under a key that NotificationDialog can clear.
 */
package com.jalvozo.xunyu.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.baidu.android.common.util.DeviceId;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.SplashActivity;
import com.jalvozo.xunyu.http.AppRequest;
import com.jalvozo.xunyu.http.BaseRequest;
import com.jalvozo.xunyu.http.HttpClient;
import com.jalvozo.xunyu.http.Response;
import com.jalvozo.xunyu.http.ResponseCallback;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.PushProxyChecker;
import com.jalvozo.xunyu.utils.SettingsUtil;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.utils.VendorUtil;

import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
    private static PushManager sInstance;

    /**
     * Null until bindPush first runs; unbindPush and getChannelId read it.
     */
    private String mChannelId;

    private PushManager() {

    }

    /**
     * The dialog is due at most once a week. With no stored time, the
     * default 0 makes it due at once.
     */
    private boolean shouldShowPermissionDialog() {
        // Example: with a stored time of 1,000,000 and a current time of 605,800,000 ms, the gap
        // is 604,800,000, exactly one week, so the dialog is due.
        long lastPopUp = PreferenceUtils.getPreference(BaseApplication.Companion.getAppContext(), "key_show_persmission_from_time", 0L);
        long now = System.currentTimeMillis();
        return (now - lastPopUp) >= DateUtils.WEEK_IN_MILLIS;
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static PushManager getInstance() {
        if (sInstance == null) {
            synchronized (PushManager.class) {
                if (sInstance == null) {
                    sInstance = new PushManager();
                }
            }
        }

        return sInstance;
    }

    public void bindPush(final String channelId) {
        mChannelId = channelId;
        Log.d("Push", "mChannelId:"+mChannelId+ "||" +DeviceId.getCUID(BaseApplication.Companion.getAppContext())+ "||" +AppInfoUtils.getVersionName(BaseApplication.Companion.getAppContext())+ "||" +channelId+ "||" +com.baidu.android.pushservice.PushManager.getBindType(BaseApplication.Companion.getAppContext())+ "||");

        // The callbacks only log, so the result of the connect request is not acted on.
        BaseRequest request = new AppRequest<>(String.class, "/device_service/v1/connectToPushService", new ResponseCallback<String>() {
            @Override
            public void onError(int status, Throwable e) {
                Log.d("Push", "onFail:" + status + "||" + e);
            }

            @Override
            public void onSuccess(Response<String> response) {
                Log.d("Push", "onSuccess:" + response);
            }
        });

        JSONObject params = new JSONObject();
        try {
            params.put("cuid", DeviceId.getCUID(BaseApplication.Companion.getAppContext()));
            params.put("type", 3);
            params.put("app_type", 5);
            params.put("app_version", AppInfoUtils.getVersionName(BaseApplication.Companion.getAppContext()));
            params.put("channel_id", channelId);
            // bind_type is sent as a string, while type and app_type are sent as numbers.
            params.put("bind_type", String.valueOf(com.baidu.android.pushservice.PushManager.getBindType(BaseApplication.Companion.getAppContext())));

            try {
                String phoneType = android.os.Build.MODEL;
                // The model is trimmed and URL-encoded, so "AB 12 " is sent as "AB+12". If UTF-8
                // were unsupported, an empty value would be sent instead.
                params.put("phone_type", URLEncoder.encode(phoneType.trim(), "UTF-8"));
                Log.d("Push", "phone_type:" + URLEncoder.encode(phoneType.trim(), "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                params.put("phone_type", "");
                Log.d("Push", "phone_type:");
            }

            // Only the major version is sent: a release "13.0.1" sends "13", and a release with no
            // dot is sent whole.
            params.put("system_version", android.os.Build.VERSION.RELEASE.split("\\.")[0]);
            params.put("app_config_version", "1");
            params.put("device_token", "");

        } catch (JSONException e) {
            // If a put fails, the request is still posted with the fields added before the
            // failure.
            Logger.e(e, "get exception here");
            Log.d("Push", "get exception here:" + e);
        }

        Log.d("Push", "NetworkHelper.getInstance().post");
        request.setBodyJson(params.toString());
        HttpClient.getInstance().post(request);
    }

    public void unbindPush() {
        // Nothing is sent when no channel id has been stored, so unbinding before any bind does
        // nothing.
        if (TextUtils.isEmpty(mChannelId)) {
            return;
        }

        BaseRequest request = new AppRequest<>(String.class, "/device_service/v1/disconnectFromPushService", new ResponseCallback<String>() {
            @Override
            public void onError(int status, Throwable e) {
                Logger.t("Push")
                        .d("unBind onFail:" + status);
            }

            @Override
            public void onSuccess(Response<String> response) {
                Logger.t("Push")
                        .d("unBind onSuccess:" + response.getBody());
            }
        });
        JSONObject params = new JSONObject();
        try {
            params.put("cuid", DeviceId.getCUID(BaseApplication.Companion.getAppContext()));
            params.put("app_type", 5);
            params.put("channel_id", mChannelId);

        } catch (JSONException e) {
            Logger.e(e, "get exception here");
        }

        request.setBodyJson(params.toString());
        HttpClient.getInstance().post(request);
    }

    public void setUserId(String userId) {

    }

    public void setAppId(String appId) {

    }

    /**
     * The message is parcelled into a bundle under "pushBundle". FLAG_ACTIVITY_NEW_TASK is needed
     * because the application context is not an activity.
     */
    private void openSplashWithMessage(PushMsg msg) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("msg", msg);
        intent.setClass(BaseApplication.appContext, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pushBundle", bundle);

        BaseApplication.appContext.startActivity(intent);
    }

    public void showPermissionDialog() {
        // No dialog when notifications are already on, or when the last prompt was less than a
        // week ago.
        if (isNotificationEnabled()) {
            return;
        } else if (!shouldShowPermissionDialog()) {
            return;
        }

        // The dialog is built on the last tracked activity. Saving the time right after show
        // starts the next week-long wait.
        NotificationDialog dialog = new NotificationDialog(ActivityLifecycleManager.getInstance().getLastActivity());
        dialog.show();
        PreferenceUtils.putPreference(BaseApplication.Companion.getAppContext(), "key_show_persmission_from_time", System.currentTimeMillis());
    }

    public boolean isNotificationEnabled() {
        return SystemUtils.isNotificationEnabled(BaseApplication.Companion.getAppContext());
    }

    public void dispatchMessage(PushMsg message) {
        Log.d("Push","dispatch:" + PushProxyChecker.isLastActivityProxy());
        // When PushProxyChecker reports the last activity as a proxy, the message goes to
        // SplashActivity instead of being dispatched here.
        if (PushProxyChecker.isLastActivityProxy()) {
            Log.d("Push","go to SplashActivity from push");
            openSplashWithMessage(message);
        } else {
            PushMessageDispatcher dispatch = new PushMessageDispatcher();
            dispatch.dispatch(message);
            Log.d("Push","PushManager dispatch msg");
        }
    }

    public String getChannelId() {
        return mChannelId;
    }

    private void openNotificationSettings(Context context, boolean newTask) {
        // Devices matched by VendorUtil get their own settings screen. Other devices try the
        // standard notification settings and fall back to another settings page if that call
        // throws.
        if (VendorUtil.Companion.isMeizu()) {
            SettingsUtil.openMeizuSettings(context);
        } else {
            try {
                SettingsUtil.openNotificationSettings(context);
            } catch (Exception e) {
                SettingsUtil.openFallbackSettings(context);
            }
        }
    }

    public void openAppSettings(Context context) {
        openNotificationSettings(context, true);
    }

    private void reportPushEvent(String eventType, PushMsg message) {
        try {
            Map<String, Object> pushEvent = new HashMap<>();

            // A null or malformed openPayload throws here; the exception is caught below and only
            // logged.
            JSONObject openPayload = new JSONObject(message.openPayload);
            String msgId = openPayload.optString("message_id");
            String origin = openPayload.optString("push_origin");

            pushEvent.put("eventType", eventType);
            pushEvent.put("pushOpenType", message.openType);
            pushEvent.put("pushOrigin", origin);
            pushEvent.put("pushMessageId", msgId);


        } catch (Exception e) {
            Logger.e(e, "get exception here");
        }
    }

    public void reportPushClick(PushMsg message) {
        reportPushEvent("PUSH_CLICK", message);
    }
}
