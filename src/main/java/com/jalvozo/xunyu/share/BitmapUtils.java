/*
 * Encodes a Bitmap as a PNG byte array and, if asked, recycles the bitmap once it has been
 * compressed.
 */
package com.jalvozo.xunyu.share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static byte[] bitmapToPngBytes(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the bytes produced.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        if (recycle) {
            bmp.recycle();
        }
        byte[] bytes = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
        }
        return bytes;
    }
}
