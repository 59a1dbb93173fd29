// Stand-in for the account SDK's confirm dialog: the app's own commonui.CommonDialog under the
// SDK's builder names.
package com.baidu.pass.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class CommonDialog extends com.jalvozo.xunyu.commonui.CommonDialog {
    CommonDialog(Context context) {
        super(context);
    }

    public static class Builder extends com.jalvozo.xunyu.commonui.CommonDialog.Builder {
        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            setContent(message, Gravity.CENTER);
            return this;
        }

        public Builder setPositiveBtn(CharSequence text, View.OnClickListener listener) {
            setConfirmButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            setCancelButton(text, listener);
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        public CommonDialog build() {
            return fill(new CommonDialog(context));
        }
    }
}
