/*
 * Service that starts at most one SDK download at a time and follows it through broadcasts.
 * onCreate prepares icon lookup and registers a receiver for progress, status and RSA-failure
 * actions. onStartCommand reads the update info and auto-install flag, sets the FileProvider
 * authority, and starts the download unless one is running. Progress for this package's download
 * updates a notification only when auto-install is set. End states cancel it, clear the running
 * flag and stop the service, whose onDestroy unregisters the receiver. The running and
 * auto-install flags are static and shared across service instances.
 */
package com.jalvozo.xunyu.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.download.Download;
import com.baidu.clientupdate.download.DownloadState;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.LauncherIconUtils;
import com.jalvozo.xunyu.utils.MipmapUtils;

public class UpdateService extends Service {

    //实现一个互斥量，保证同时只会有一个升级任务在执行
    private static volatile boolean isDownloading = false;
    private boolean firstStart = true;
    /**
     * Highest progress already shown. Only strictly larger values update the notification. It
     * starts at 0 for each new service instance.
     */
    private int lastProgress = 0;
    private String downloadPath = "/data/data/com.jalvozo.xunyu/download";
    /**
     * Overwritten by every start intent that carries update info, even one ignored because a
     * download is running. The receiver reads it on each progress broadcast.
     */
    private static volatile boolean autoInstall = false;
    private BroadcastReceiver receiver;

    /**
     * Built once from the app name and passed to ClientUpdater before each download as the
     * FileProvider authority.
     */
    private static String fileProviderAuthority =
            BaseApplication.Companion.getAppName() + ".fileProvider";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private void cancelNotification() {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that showProgressNotification posts under, so this removes that
        // notification.
        notificationManager.cancel(20180625);
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.baidu.clientupdate.download.PROGRESS_CHANGE");
        filter.addAction("com.baidu.clientupdate.download.STATUS_CHANGE");
        filter.addAction("com.baidu.clientupdate.RSA.STATUS_FAIL");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Progress is shown only for a download whose source key contains this package
                // name, so downloads from other packages are ignored.
                if ("com.baidu.clientupdate.download.PROGRESS_CHANGE".equals(action)) {

                    //只有设置自动安装之后，才展示进度条，通知消息
                    if (autoInstall){
                        Download download = (Download) intent.getSerializableExtra("download");
                        //设置监听自己要下载的包
                        if (download != null
                                && !TextUtils.isEmpty(download.mSourceKey)
                                && download.mSourceKey.contains(getPackageName())) {
                            int progress = intent.getIntExtra("progress", 0);

                            // Example: the sequence 10, 10, 8, 15 posts notifications for 10 and
                            // 15 only.
                            if (progress > lastProgress) {
                                showProgressNotification(progress);
                                lastProgress = progress;
                            }
                        }
                    }

                } else if ("com.baidu.clientupdate.download.STATUS_CHANGE".equals(action)) {
                    Download download = (Download) intent.getSerializableExtra("download");
                    // Because && binds tighter than ||, this stops on a null download, on FINISH
                    // for this package's download, or on CANCEL, PAUSE, FAILED or UNKNOWN for any
                    // download.
                    if (download == null || DownloadState.FINISH == download.getState()
                            && !TextUtils.isEmpty(download.mSourceKey)
                            && download.mSourceKey.contains(getPackageName())
                            || DownloadState.CANCEL == download.getState()
                            || DownloadState.PAUSE == download.getState()
                            || DownloadState.FAILED == download.getState()
                            || DownloadState.UNKNOWN == download.getState()) {
                        //下载完成和下载失败，取消这个通知
                        stopDownload();
                    }
                } else if ("com.baidu.clientupdate.RSA.STATUS_FAIL".equals(action)) {
                    stopDownload();
                }
            }
        };

        registerReceiver(receiver, filter);
    }

    /**
     * Cancels the notification and clears the flag before stopSelf, which leads to onDestroy and
     * the receiver being unregistered.
     */
    private void stopDownload() {
        cancelNotification();
        isDownloading = false;
        stopSelf();
    }

    /**
     * Small and large icons both come from the launcher icon name through MipmapUtils, which
     * onCreate has prepared. setOnlyAlertOnce keeps repeated updates quiet.
     */
    private void showProgressNotification(int progress) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.update_download_notify_title))
                .setContentText(getString(R.string.update_download_progress, progress))
                .setTicker(getString(R.string.update_download_going))
                .setSmallIcon(MipmapUtils.getMipmapId(LauncherIconUtils.getLauncherIconName(getApplicationContext())))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        MipmapUtils.getMipmapId(LauncherIconUtils.getLauncherIconName(getApplicationContext()))))
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);
        // From Android O on, the notification uses the app's channel string as its channel id. It
        // appears only if a channel with that id exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppInfoUtils.getChannel(getApplicationContext()));
        }
        notificationManager.notify(20180625, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MipmapUtils is given the resources and package before the receiver exists, so
        // getMipmapId works when the first progress arrives.
        MipmapUtils.resources = getResources();
        MipmapUtils.packageName = getPackageName();
        registerDownloadReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // No end broadcast reaches this service any more, so the next start may download again.
        isDownloading = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start intent with no update info, such as the null intent of a sticky restart, only
        // reaches the super call.
        if (intent != null && intent.hasExtra("key_update_info")) {
            autoInstall = intent.getBooleanExtra("key_auto_install", false);
            ClientUpdateInfo clientUpdateInfo = (ClientUpdateInfo) intent.getSerializableExtra("key_update_info");
            // A second request while a download runs is dropped. Only autoInstall, set above, has
            // changed.
            if (clientUpdateInfo != null && !isDownloading) {
                ClientUpdater.getInstance(getApplicationContext()).setFileProvider(fileProviderAuthority);
                if (autoInstall){
                    ClientUpdater.getInstance(getApplicationContext()).startDownload(clientUpdateInfo, downloadPath, false);
                }else{
                    ClientUpdater.getInstance(getApplicationContext()).startDownload(clientUpdateInfo, downloadPath, false);
                }
                if (firstStart) {
                    firstStart = false;
                }
                // Set after the download starts. Only stopDownload or onDestroy clears it.
                isDownloading = true;
            }
        }
        // The default Service return value lets the system restart the service, and a restart is
        // handled by the check above.
        return super.onStartCommand(intent, flags, startId);
    }
}
