package com.jalvozo.xunyu.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.flutter.FlutterChannelRegistry;
import com.jalvozo.xunyu.flutter.MessageCenterChannel;

import com.orhanobut.logger.Logger;

import java.util.List;

/**
 * Callbacks from the Baidu push SDK. Only bind, unbind and notification click have effects here;
 * the rest log or do nothing.
 */
public class PushMessageReceiver extends com.baidu.android.pushservice.PushMessageReceiver {
    /**
     * 绑定请求的结果通过onBind返回。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值
     * @param appid     应用id
     * @param userId    应用user id
     * @param channelId 应用channel id
     * @param requestId 向服务端发起的请求id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        Logger.t("Push")
                .d("onBind  userId:" + userId + " channelId:" + channelId + " appId:" + appid + " errorCode:" + errorCode + " bindType:" + PushManager.getBindType(context));
        Log.d("Push", "onBind  userId:" + userId + " channelId:" + channelId + " appId:"+ appid + " errorCode:" + errorCode +" bindType:"+ PushManager.getBindType(context));

        // Keeps the channel id and reports it to the app server. See PushManager.bindPush.
        com.jalvozo.xunyu.push.PushManager.getInstance().bindPush(channelId);
        com.jalvozo.xunyu.push.PushManager.getInstance().setUserId(userId);
        com.jalvozo.xunyu.push.PushManager.getInstance().setAppId(appid);
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString, int type) {

        Log.d("Push","onMessage " + " message:" + message + " customContent:" + customContentString);
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        Log.d("Push","onNotificationArrived " + " title:" + title + " description:" + description + " customContent:" + customContentString);
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        Log.d("Push","onNotificationClicked " + " title:" + title + " description:" + description + " customContent:" + customContentString+ " brand:"+ android.os.Build.MANUFACTURER.toUpperCase() + isMainProcess());
        // The cast assumes the registry holds a MessageCenterChannel under this name. Unread
        // messages are requested on every click, before the click itself is handled.
        MessageCenterChannel messageCenterChannel = FlutterChannelRegistry.Companion.getInstance().getChannel("com.baidu.MessageCenter");
        messageCenterChannel.requestUnreadMessage();

        // In the main process the click is dispatched directly. From any other process it is
        // broadcast to MainProcessPushClickRecerver, which runs the same dispatch where it is
        // received.
        if (isMainProcess()) {
            MainProcessPushClickRecerver.dispatchClick(context, title, description, customContentString);
        } else {
            MainProcessPushClickRecerver.sendClickBroadcast(context, title, description, customContentString);
        }
    }

    /**
     * Returns true only when this pid is listed with a process name equal to the package name, the
     * default name of the main process.
     */
    private boolean isMainProcess() {
        Context applicationContext = BaseApplication.Companion.getAppContext();
        ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = applicationContext.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 设置成功的tag
     * @param failTags    设置失败的tag
     * @param requestId  分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context    上下文
     * @param errorCode  错误码
     * @param successTags 成功删除的tag
     * @param failTags    删除失败的tag
     * @param requestId  分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> successTags, List<String> failTags, String requestId) {
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
    }


    /**
     * 解绑定的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        // Mirrors onBind: asks the server to drop the stored channel id. If no channel was bound
        // in this process, unbindPush sends nothing.
        com.jalvozo.xunyu.push.PushManager.getInstance().unbindPush();
        com.jalvozo.xunyu.push.PushManager.getInstance().setUserId(null);
        com.jalvozo.xunyu.push.PushManager.getInstance().setAppId(null);
    }
}
