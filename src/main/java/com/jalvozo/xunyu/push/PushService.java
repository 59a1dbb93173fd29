/*
 * Started service that takes a raw push payload from the "push_msg" extra, parses it into a
 * PushMsg, and has PushManager dispatch it and report the click. dispatchClick uses this path on
 * devices that VendorUtil matches.
 */
package com.jalvozo.xunyu.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d("Push","onNotificationClicked PushService onStartCommand");
            String msg = intent.getStringExtra("push_msg");
            // Missing or empty payloads are skipped without dispatch or report.
            if (!TextUtils.isEmpty(msg)) {
                PushMsg pushMsg = JSON.parseObject(msg, PushMsg.class);
                PushManager.getInstance().dispatchMessage(pushMsg);
                PushManager.getInstance().reportPushClick(pushMsg);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
