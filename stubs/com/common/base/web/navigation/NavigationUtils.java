// Stand-in for com.common.base's web navigation helper: opens the app's web container.
package com.common.base.web.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalvozo.xunyu.webview.CommonWebActivity;

public class NavigationUtils {
    /**
     * Opens CommonWebActivity with the bundle (web_url, webview_type, ...) as its extras.
     */
    public static void gotoWebActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, CommonWebActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
