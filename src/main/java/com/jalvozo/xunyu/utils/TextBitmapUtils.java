/*
 * Renders a single line of text into a bitmap sized to fit it, with the glyph box centred
 * vertically.
 */
package com.jalvozo.xunyu.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

public class TextBitmapUtils {

    public static Bitmap createTextBitmap(String text, int textColor, float textSize, float textStrokeWidth) {
        TextPaint textPaint = new TextPaint();
        textPaint.setStrokeWidth(textStrokeWidth);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        return drawTextToBitmap(text, textPaint);
    }

    public static Bitmap drawTextToBitmap(String text, Paint paint) {
        int width = (int) Math.ceil(paint.measureText(text));
        float ascent = paint.ascent();  //基线以上的距离（负值）
        float descent = paint.descent();  //基线以下的距离
        int height = (int) Math.ceil(Math.abs(ascent) + Math.abs(descent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float x = 0;
        // Centres the span from ascent to descent: with ascent -30 and descent 8, height is 38 and
        // y is 19 + 11 = 30, so the top of the text sits at 0 and the bottom at 38.
        float y = (height >> 1) - (ascent + descent) / 2;   //基线中间点的y轴计算公式
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

}
