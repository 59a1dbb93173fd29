package com.jalvozo.xunyu.webview.core.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebChromeClient;

/**
 * Opens what a page's file input asks for; the result comes back to the activity's
 * onActivityResult: a camera shot (2) for a capture input, a picked image (5) for an input of
 * images only, else a picked file (1).
 */
public class FileChooserHelper {
    private Uri cameraUri;

    public void openChooser(Activity activity, WebChromeClient.FileChooserParams params) {
        String[] types = params.getAcceptTypes();
        boolean imagesOnly = types != null && types.length > 0;
        if (types != null) {
            for (String type : types) {
                imagesOnly &= type != null && type.startsWith("image/");
            }
        }
        if (params.isCaptureEnabled()) {
            cameraUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            activity.startActivityForResult(intent, 2);
        } else if (imagesOnly) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 5);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(types != null && types.length == 1 && !TextUtils.isEmpty(types[0]) ? types[0] : "*/*");
            activity.startActivityForResult(intent, 1);
        }
    }

    public Uri getCameraUri() {
        return cameraUri;
    }
}
