/*
 * Saves a shared image into the device photo gallery. shareImage rejects a null object, or one
 * with neither a bitmap nor a path, and then asks for storage write permission. Once permission is
 * granted, saveToAlbum runs an AsyncTask that calls onStart and inserts the bitmap or file into
 * MediaStore off the main thread. Back on the main thread, it maps the outcome to listener calls
 * and finishes the activity. Only shareImage does anything: the other hooks are empty, isInstall
 * always returns true, and the constructor's context is not kept.
 */
package com.jalvozo.xunyu.share.share.instance;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.share.share.ShareData;
import com.jalvozo.xunyu.share.share.ShareImageDownloader;
import com.jalvozo.xunyu.share.share.ShareImageObject;
import com.jalvozo.xunyu.share.share.ShareListener;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.utils.permission.PermissionUtils;
import com.jalvozo.xunyu.utils.permission.SuperPermissionCallback;

import java.util.Objects;

public class SaveAlbumInstance implements ShareInstance {

    /**
     * The context is ignored; the activity passed to each call supplies what the work needs.
     */
    public SaveAlbumInstance(Context context) {
    }

    /**
     * The task result is typed Object so one value carries three outcomes: the inserted image's
     * URI string, null when the insert returned none, or the caught exception.
     */
    private void saveToAlbum(ShareImageObject shareImageObject, Activity activity, ShareListener listener) {


        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work starts.
                listener.onStart();
            }

            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // The gallery entry's name is a hash of wall-clock time and uptime. Negation
                    // makes it non-negative, for example -123 becomes 123, except for
                    // Integer.MIN_VALUE, whose negation overflows and stays negative.
                    int title = Objects.hash(System.currentTimeMillis(), SystemClock.elapsedRealtime());
                    if (title < 0) { title = -title; }
                    // A bitmap takes precedence, and the path is read only when no bitmap is set.
                    if (shareImageObject.getBitmap() != null) {
                        return MediaStore.Images.Media.insertImage(activity.getContentResolver(), shareImageObject.getBitmap(), Integer.toString(title), "from 示例应用");
                    }
                    String thumbPath = shareImageObject.getPathOrUrl();
                    // Any path starting with http, including https, is downloaded first, and the
                    // path the downloader returns is inserted instead.
                    if (thumbPath.startsWith("http")) {
                        thumbPath = ShareImageDownloader.downloadImage(activity, shareImageObject);
                    }
                    return MediaStore.Images.Media.insertImage(activity.getContentResolver(), thumbPath, Integer.toString(title), "from 示例应用");
                } catch (Exception e) {
                    // The exception is returned rather than thrown, so onPostExecute can report it
                    // on the main thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result == null) {
                    listener.onError(new Exception("分享图片 存储相册失败"));
                    activity.finish();
                    return;
                }
                // There is no return here, but a Throwable can never match the String check below,
                // so only one branch runs.
                if (result instanceof Throwable) {
                    activity.finish();
                    listener.onError(new Exception((Throwable) result));
                }
                if (result instanceof String) {
                    // Asks the media scanner to index the new entry by its returned URI string.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse((String) result)));
                    SystemUtils.showToast(activity, activity.getString(R.string.share_save_success));
                    // A successful save is reported through onCancel.
                    listener.onCancel();
                    activity.finish();
                }

            }
        };
        task.execute();
    }

    @Override
    public void shareText(int platform, String content, Activity activity, ShareListener listener) {

    }

    @Override
    public void shareImage(int platform, ShareImageObject imageObject, Activity activity, ShareListener listener) {
        // Example: an object with no bitmap and an empty path fails here, before any permission
        // prompt appears.
        if (imageObject == null || (imageObject.getBitmap() == null && TextUtils.isEmpty(imageObject.getPathOrUrl()))) {
            listener.onError(new Exception("分享图片 输入空"));
            activity.finish();
            return;
        }
        PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new SuperPermissionCallback(activity) {
            @Override
            public void onPermissionsGranted(String[] requestPermissions) {
                saveToAlbum(imageObject, activity, listener);
            }

            @Override
            public void onPermissionDenied(String[] requestPermissions, boolean doNotAskAgain, boolean jumpToSettingPage) {
                // The parent handles the denial first, then the activity is finished without
                // telling the listener.
                super.onPermissionDenied(requestPermissions, doNotAskAgain, jumpToSettingPage);
                activity.finish();
            }
        });
    }

    @Override
    public void shareMedia(int platform, String title, String subtitle, String targetUrl, ShareImageObject imageObject, Activity activity, ShareListener listener) {

    }

    @Override
    public void shareVideo(int platform, String title, String summary, ShareData shareData, Activity activity, ShareListener listener) {

    }

    @Override
    public void handleResult(Intent data) {

    }

    @Override
    public boolean isInstall(Context context) {
        return true;
    }

    @Override
    public void recycle() {

    }
}
