/*
 * Routes a notification click into the app's own message handling. When the click is seen outside
 * the main process, sendClickBroadcast sends a broadcast limited to this package and to receivers
 * holding the permission. The broadcast carries the title, description and custom content, plus a
 * PendingIntent created by this package. onReceive checks the action and that sender, then calls
 * dispatchClick. dispatchClick either passes the raw custom content to PushService, or parses it
 * into a PushMsg and has PushManager dispatch and report it.
 */
package com.jalvozo.xunyu.push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.utils.VendorUtil;

public class MainProcessPushClickRecerver extends BroadcastReceiver {
    /**
     * Receivers of the click broadcast must hold this permission, whose name ends with the app
     * name.
     */
    private static final String CLICK_PERMISSION = "baidu.push.permission.WRITE_PUSHINFOPROVIDER." +
            BaseApplication.Companion.getAppName();
    private static final String EXTRA_SENDER = "click_sender";

    /**
     * Title and description are not used; only customContent drives the dispatch. Content that
     * fastjson cannot parse is swallowed, so the click is neither dispatched nor reported.
     */
    static void dispatchClick(Context context, String title, String description, String customContent) {
        if (VendorUtil.Companion.isSamsung()) {
            Intent intent = new Intent(context, PushService.class);
            intent.putExtra("push_msg", customContent);
            context.startService(intent);
        } else {
            PushMsg msg = null;
            try {
                msg = JSON.parseObject(customContent, PushMsg.class);
            } catch (Exception e) {
                //nothing
            }

            if (msg != null) {
                PushManager.getInstance().dispatchMessage(msg);
                PushManager.getInstance().reportPushClick(msg);
            }
        }
    }

    static void sendClickBroadcast(Context context, String title, String description, String customContent) {
        Intent intent = new Intent();
        intent.setAction("com.baidu.android.pushservice.action.Clicked");
        intent.setPackage(context.getPackageName());
        // API 23 and up get an immutable PendingIntent, older versions no flags. It is never sent,
        // only carried so onReceive can read its creator package.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        intent.putExtra(EXTRA_SENDER, PendingIntent.getBroadcast(context, 0,
                new Intent(context, MainProcessPushClickRecerver.class), flags));
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("customContent", customContent);
        context.sendBroadcast(intent, CLICK_PERMISSION);
    }

    /**
     * Returns false when the extra is missing, is not a PendingIntent, was created by another
     * package, or throws while being read.
     */
    private static boolean isFromOwnPackage(Context context, Intent intent) {
        try {
            Parcelable sender = intent.getParcelableExtra(EXTRA_SENDER);
            return sender instanceof PendingIntent
                    && TextUtils.equals(context.getPackageName(), ((PendingIntent) sender).getCreatorPackage());
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Push","MainProcessPushClickRecerver_onReceive");
        if (context != null && intent != null && TextUtils.equals("com.baidu.android.pushservice.action.Clicked", intent.getAction())
                && isFromOwnPackage(context, intent)) {
            String title = intent.getStringExtra("title");
            String description = intent.getStringExtra("description");
            String customContent = intent.getStringExtra("customContent");
            dispatchClick(context, title, description, customContent);
        }
    }
}
