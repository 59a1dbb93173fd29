/*
 * The window is set up in the constructor, before any content, because requestWindowFeature must
 * precede setContentView.
 */
package com.jalvozo.xunyu.share.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

/**
 * A dialog without a title that spans the screen width at its bottom edge.
 */
public class BottomDialog extends Dialog {

    public BottomDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every show: MATCH_PARENT stretches the white background to both screen edges, and
        // WRAP_CONTENT keeps the height to the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
