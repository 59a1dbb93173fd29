/*
 * Builds the app's confirm dialog on a platform AlertDialog. The Builder gathers the title, the
 * content and its gravity, the button texts and listeners, and cancelability. create() gives a new
 * CommonDialog to fill(), which sets the content as a padded TextView and binds both buttons.
 * show() is create() followed by showing. fill is protected and generic, and it returns the same
 * dialog type it is given.
 */
package com.jalvozo.xunyu.commonui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The app's confirm dialog: a title, a content text and a cancel and a confirm button. A button
 * shows when it has a text; a tap runs its listener and closes the dialog.
 */
public class CommonDialog extends AlertDialog {
    protected CommonDialog(Context context) {
        super(context);
        // A non-Activity context leaves the dialog with no owner activity.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    public static class Builder {
        protected final Context context;
        private CharSequence title;
        private CharSequence content;
        /**
         * Stays centered unless setContent is called with another gravity.
         */
        private int gravity = Gravity.CENTER;
        private CharSequence cancelText;
        private CharSequence confirmText;
        private View.OnClickListener cancelListener;
        private View.OnClickListener confirmListener;
        /**
         * Defaults to true, so back and outside taps dismiss unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContent(CharSequence content, int gravity) {
            this.content = content;
            this.gravity = gravity;
            return this;
        }

        public Builder setCancelButton(CharSequence text, View.OnClickListener listener) {
            cancelText = text;
            cancelListener = listener;
            return this;
        }

        public Builder setConfirmButton(CharSequence text, View.OnClickListener listener) {
            confirmText = text;
            confirmListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CommonDialog create() {
            return fill(new CommonDialog(context));
        }

        public CommonDialog show() {
            CommonDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Puts the builder's texts and buttons on the dialog.
         */
        protected <T extends CommonDialog> T fill(T dialog) {
            dialog.setTitle(title);
            TextView contentView = new TextView(context);
            contentView.setText(content);
            contentView.setGravity(gravity);
            // Converts 24dp to pixels. At density 2.0 that is 48 px; at density 1.5 it is 36. The
            // int cast drops any fraction.
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            // Bottom padding is 0; the button bar sits directly below the text.
            contentView.setPadding(padding, padding, padding, 0);
            dialog.setView(contentView);
            dialog.setCancelable(cancelable);
            dialog.setButton(BUTTON_NEGATIVE, cancelText, onClick(dialog, cancelListener));
            dialog.setButton(BUTTON_POSITIVE, confirmText, onClick(dialog, confirmListener));
            return dialog;
        }

        private static DialogInterface.OnClickListener onClick(AlertDialog dialog, View.OnClickListener listener) {
            return (d, which) -> {
                // With no listener, a tap does nothing beyond the dialog's own close.
                if (listener != null) {
                    // The listener receives the dialog's own Button for the tapped side, found by
                    // its which code, not the DialogInterface.
                    listener.onClick(dialog.getButton(which));
                }
            };
        }
    }
}
