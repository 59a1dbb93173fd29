package com.jalvozo.xunyu.share.share;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a share image to the cache folder. It blocks, so it runs off the main thread.
 */
public class ShareImageDownloader {

    /**
     * Returns the local path of the downloaded image. Throws on a failed download or an HTTP error.
     */
    public static String downloadImage(Context context, ShareImageObject imageObject) throws IOException {
        String url = imageObject.getPathOrUrl();
        File file = new File(context.getCacheDir(), "share_image_" + Integer.toHexString(url.hashCode()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        return file.getAbsolutePath();
    }
}
