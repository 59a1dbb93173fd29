/*
 * Runs Weibo login through the Weibo SDK and, when asked, fetches the user's profile over HTTP.
 * The constructor registers the app with the configured key, redirect URL and scope. authorize
 * opens the SDK flow, and the host must pass onActivityResult on so the SDK can finish it. On
 * completion the SDK token becomes a WeiboToken. With needUserInfo the listener gets onSuccess
 * with the token first, then onResult with the token and profile, or onError, once the background
 * request returns.
 */
package com.jalvozo.xunyu.share.auth.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.jalvozo.xunyu.share.ShareConfig;
import com.jalvozo.xunyu.share.ShareLog;
import com.jalvozo.xunyu.share.auth.AuthListener;
import com.jalvozo.xunyu.share.auth.AuthResult;
import com.jalvozo.xunyu.share.auth.info.AccessToken;
import com.jalvozo.xunyu.share.auth.info.WeiboToken;
import com.jalvozo.xunyu.share.auth.info.WeiboUserInfo;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAuth extends PlatformAuth{
    private IWBAPI api;
    private AuthListener listener;
    public WeiboAuth(Activity authActivity, AuthListener listener, boolean needUserInfo) {
        super(authActivity, listener, needUserInfo);
        this.listener = listener;
        ShareConfig config = new ShareConfig();
        config.loadDefaults();
        AuthInfo info = new AuthInfo(authActivity, config.getWeiboAppKey(),
                config.getWeiboRedirectUrl(), config.getWeiboScope());
        api = WBAPIFactory.createWBAPI(authActivity.getApplicationContext());
        // Registration uses the application context; init success and failure are both ignored,
        // and nothing here waits for init before authorize can run.
        api.registerApp(authActivity.getApplicationContext(), info,
                new SdkListener() {
                    @Override
                    public void onInitSuccess() {

                    }

                    @Override
                    public void onInitFailure(Exception e) {

                    }
                });
    }
    @Override
    public void authorize(Activity authActivity, final AuthListener listener, final boolean needUserInfo) {
        api.authorize(authActivity, new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                WeiboToken token = WeiboToken.fromWeiboToken(oauth2AccessToken);
                // Without user info the result is sent at once with platform id 5 and no profile.
                if(needUserInfo){
                    listener.onSuccess(token);
                    // onSuccess fires before the fetch starts, so the listener holds the token
                    // before the profile result or error arrives.
                    WeiboAuth.this.fetchUserInfo(token);
                }else {
                    listener.onResult(new AuthResult(5, token));
                }
            }
            @Override
            public void onError(UiError uiError) {
                ShareLog.logInfo("weibo auth error");
                // Joins the SDK's code, message and detail into one exception message.
                Exception e = new Exception("errorCode=" + uiError.errorCode
                        + "  errorMessage="
                        + uiError.errorMessage
                        + "  errorDetail="
                        + uiError.errorDetail);
                listener.onError(e);
            }

            @Override
            public void onCancel() {
                ShareLog.logInfo("auth cancel");
                listener.onCancel();
            }
        });
    }
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Passes the activity result to the SDK so it can finish the pending authorize call.
        api.authorizeCallback(activity, requestCode, resultCode, data);
    }
    /**
     * Appends the token and uid as query parameters as they are, e.g. base plus
     * "?access_token=abc&uid=42".
     */
    private String buildUserInfoUrl(AccessToken accessToken, String baseUrl){
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        builder.append("?access_token=");
        builder.append(accessToken.getAccessToken());
        builder.append("&uid=");
        builder.append(accessToken.getUid());
        return builder.toString();
    }
    /**
     * The HTTP call runs on an AsyncTask worker thread. The worker returns either the parsed
     * profile or the caught exception, and onPostExecute on the main thread turns that into
     * onResult or onError.
     */
    public void fetchUserInfo(final AccessToken token){
        new AsyncTask<String, Integer, Object>(){
            @Override
            protected Object doInBackground(String... backUrls) {
                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                String baseUrl = "https://api.weibo.com/2/users/show.json";
                String url = buildUserInfoUrl(token, baseUrl);
                builder.url(url);
                Request request = builder.build();
                try {
                    // The HTTP status is not checked; an error body that lacks the required fields
                    // fails in parse as a JSONException and reaches onError.
                    Response response = client.newCall(request).execute();
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    return WeiboUserInfo.parse(jsonObject);
                } catch (IOException | JSONException e) {
                    ShareLog.logError("Fetch user info error");
                    return e;
                }
            }
            @Override
            protected void onPostExecute(Object result) {
                if(result == null){
                    return;
                }
                if(result instanceof WeiboUserInfo){
                    listener.onResult(new AuthResult(5, token, (WeiboUserInfo) result));
                } else if(result instanceof Throwable){
                    // Wraps the caught IOException or JSONException as the cause of a new
                    // exception.
                    listener.onError(new Exception((Throwable) result));
                }
            }
        }.execute();
    }
}
