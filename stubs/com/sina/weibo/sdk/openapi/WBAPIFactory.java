// Stand-in for the microblog app's SDK: makes its API object. A plain stand-in: no microblog app or server is
// reached. Registration completes on the main thread (then com.sina.weibo.sdk.a.b() stops throwing and the init
// listener hears onInitSuccess). The app counts as installed when package com.sina.weibo is. A share starts that
// package's ACTION_SEND for a result (EXTRA_TEXT, "image" PNG bytes). Answers are intents a run or test hands in:
// - sign-in, authorizeCallback: RESULT_CANCELED cancels; "access_token" (with "uid", "refresh_token") completes;
//   anything else is an error of "error_code", "error_message", "error_detail";
// - share, doResultIntent: "result_code" 0 completes, 1 cancels, anything else is an error as above.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.a;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    public static final String APP_PACKAGE = "com.sina.weibo";
    public static final int SHARE_REQUEST_CODE = 0x3b0;

    public static IWBAPI createWBAPI(Context context) {
        return new Api(context);
    }

    private static class Api implements IWBAPI {
        private final Context context;
        private WbAuthListener authListener;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            registerApp(context, authInfo, null);
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> {
                a.registered = true;
                if (listener != null) {
                    listener.onInitSuccess();
                }
            });
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void authorize(Activity activity, WbAuthListener listener) {
            authListener = listener;
        }

        @Override
        public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
            if (authListener == null) {
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                authListener.onCancel();
            } else if (data != null && data.hasExtra("access_token")) {
                authListener.onComplete(new Oauth2AccessToken(data.getStringExtra("uid"),
                        data.getStringExtra("access_token"), data.getStringExtra("refresh_token")));
            } else {
                authListener.onError(error(data));
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(APP_PACKAGE);
            if (message.textObject != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
            }
            if (message.imageObject != null) {
                intent.putExtra("image", message.imageObject.imageData);
            }
            activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            int code = data.getIntExtra("result_code", -1);
            if (code == 0) {
                callback.onComplete();
            } else if (code == 1) {
                callback.onCancel();
            } else {
                callback.onError(error(data));
            }
        }

        private static UiError error(Intent data) {
            Intent d = data == null ? new Intent() : data;
            return new UiError(d.getIntExtra("error_code", -1), d.getStringExtra("error_message"),
                    d.getStringExtra("error_detail"));
        }
    }
}
