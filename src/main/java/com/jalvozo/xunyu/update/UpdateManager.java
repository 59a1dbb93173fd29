/*
 * Singleton that asks the ClientUpdater SDK for a newer app version and acts on the answer.
 * checkUpdate configures the SDK and registers a callback. onFetched stores the display position
 * found in the rule's custom block. onCompleted stores the update info and picks what to do: a
 * silent background download on Wi-Fi, a forced-update dialog posted to the main thread, or a
 * confirm dialog chosen by position. Every download goes through startDownload, which checks or
 * requests storage permission and then starts UpdateService with the update info and an
 * auto-install flag. hasUpdate, promptUpdate and the show methods do nothing useful until a
 * completed check has stored update info.
 */
package com.jalvozo.xunyu.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.baidu.clientupdate.ClientUpdater;
import com.baidu.clientupdate.IClientUpdaterCallback;
import com.baidu.clientupdate.appinfo.ClientUpdateInfo;
import com.baidu.clientupdate.appinfo.RuleInfo;
import com.baidu.pass.biometrics.base.utils.ResUtils;
import com.baidu.util.LogUtil;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.R;
import com.jalvozo.xunyu.commonui.CommonDialog;
import com.jalvozo.xunyu.event.UpdateDialogShownEvent;
import com.jalvozo.xunyu.utils.AppInfoUtils;
import com.jalvozo.xunyu.utils.PreferenceUtils;
import com.jalvozo.xunyu.utils.SystemUtils;
import com.jalvozo.xunyu.utils.permission.PermissionUtils;
import com.jalvozo.xunyu.utils.permission.SuperPermissionCallback;

import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UpdateManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile UpdateManager instance;
    /**
     * Set only when a check completes with status "1" and cleared when it completes with any other
     * non-empty status. A null result or empty status leaves it as it was. The dialogs read it
     * directly, so it must be non-null before they run.
     */
    private ClientUpdateInfo updateInfo;
    /**
     * Starts as "user" and is replaced by rule.custom.showPosition in onFetched. The show methods
     * compare it with "main" and "user", so any other value keeps both confirm paths silent.
     */
    private String showPosition = "user";

    private UpdateManager() {
    }

    /**
     * Starts the download service only when the network is connected. Otherwise it shows a
     * disconnect toast, unless the top activity's class name is the main activity's.
     */
    private void doDownload(Context context, ClientUpdateInfo clientUpdateInfo, boolean autoInstall) {
        Logger.t("UpdateManager").d("doDownload");
        if (SystemUtils.isNetworkConnected(context.getApplicationContext())) {
            // 启动下载Service
            startDownloadService(context.getApplicationContext(), clientUpdateInfo, autoInstall);
            SystemUtils.showToast(context.getApplicationContext(), R.string.update_download_starting);
        } else {
            if (!ActivityLifecycleManager.getInstance().getLastActivity().getClass().getName().
                    equals("com.jalvozo.xunyu.MainActivity")) {
                SystemUtils.showToast(context.getApplicationContext(), R.string.core_network_disconnect);
            }
        }

        // This runs whether or not the download started, so a forced update clears the activity
        // stack even when offline.
        if ("1".equals(clientUpdateInfo.mIsForceUpdate)) {
            // 清空Activity栈
            ActivityLifecycleManager.getInstance().clearStack();
        }
    }

    /**
     * The extra keys must match the ones UpdateService.onStartCommand reads, or the service
     * ignores the intent.
     */
    private void startDownloadService(Context context, ClientUpdateInfo clientUpdateInfo, boolean autoInstall) {
        if (context == null || clientUpdateInfo == null) {
            return;
        }
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("key_update_info", clientUpdateInfo);
        intent.putExtra("key_auto_install", autoInstall);
        context.startService(intent);
        Logger.t("UpdateManager").d("start downloadApk autoInstall : " + autoInstall);
    }

    /**
     * Checks null once without the lock for speed and again inside it, so two threads racing here
     * still create only one instance.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * 是否有sd卡读写权限
     *
     * @param context 上下文
     * @return 是否有权限
     */
    private boolean hasStoragePermission(Context context) {
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int size = PermissionUtils.getUngrantedPermissions(context.getApplicationContext(),
                    permissions).length;
        // An empty array of ungranted permissions means WRITE_EXTERNAL_STORAGE is held.
        return size == 0;
    }

    /**
     * promptUpdate passes USER and showForceUpdateDelayed passes FORCE to showUpdateDialog.
     */
    enum DIALOG_SHOW_TYPE {
        USER, AUTO, FORCE
    }

    /**
     * Title and changelog come from the updateInfo field, not from info, so the field must already
     * hold the checked result. Confirming dismisses the dialog and calls startDownload with info
     * and autoInstall false. Cancelling only dismisses it.
     */
    private void showUpdateDialog(final Activity activity, final ClientUpdateInfo info, final boolean autoInstall, DIALOG_SHOW_TYPE dialog_show_type) {
        Logger.t("UpdateManager").d("showUpdateDialog autoInstall:" + autoInstall + updateInfo.mChangelog + "||" + updateInfo);
        // The dialog is attached to the top activity from ActivityLifecycleManager. The activity
        // argument is only the context later handed to startDownload.
        final UpdateDialog dialog = new UpdateDialog(ActivityLifecycleManager.getInstance().getLastActivity(), R.style.version_dialog_theme, updateInfo.mVername, updateInfo.mChangelog);
        dialog.setUpdateListener(new UpdateDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                Logger.t("UpdateManager").d("onUpdate");
                dialog.dismiss();
                startDownload(activity, info, false);
            }

            @Override
            public void onCancel() {
                Logger.t("UpdateManager").d("onCancel");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns at once for forced updates. Otherwise it builds a non-cancelable dialog on the top
     * activity, but only when the stored "update_version" equals this version name, that is, after
     * promptUpdate has recorded this version.
     */
    private void showUpdateConfirmDialog(Activity activity) {
        if ("1".equals(updateInfo.mIsForceUpdate)) {
            return;
        }
        //不是强制更新，才可以展示
        if (updateInfo.mVername.equals(PreferenceUtils.getPreference(activity.getApplicationContext(), "update_version", ""))){
            int show_times = PreferenceUtils.getPreference(activity.getApplicationContext(), "update_show_times", 0);
            long last_show_time = PreferenceUtils.getPreference(activity.getApplicationContext(), "update_last_shown_key", System.currentTimeMillis());
            Activity lastActivity = ActivityLifecycleManager.getInstance().getLastActivity();
            final CommonDialog.Builder builder = new CommonDialog.Builder(lastActivity);
            builder.setTitle(ResUtils.getString(R.string.update_desc));
            builder.setCancelButton(ResUtils.getString(R.string.update_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            builder.setCancelable(false);
            builder.setConfirmButton(ResUtils.getString(R.string.update_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            builder.create().show();
        }
    }

    /**
     * All four checks must pass: info present, version name and size non-empty, and position
     * "main".
     */
    private boolean canShowOnMainPosition() {
        return updateInfo != null && !TextUtils.isEmpty(updateInfo.mVername) && !TextUtils.isEmpty(updateInfo.mSize) && "main".equals(showPosition);
    }

    /**
     * Same test as canShowOnMainPosition, but it requires position "user". Only one of the two can
     * be true at a time.
     */
    private boolean canShowOnUserPosition() {
        return updateInfo != null && !TextUtils.isEmpty(updateInfo.mVername) && !TextUtils.isEmpty(updateInfo.mSize) && "user".equals(showPosition);
    }

    /**
     * Posts to the main looper, so the dialog is built on the UI thread after the SDK callback
     * returns. At that point it uses whichever activity is on top.
     */
    private void showForceUpdateDelayed(final Activity activity, final ClientUpdateInfo info, final boolean autoInstall) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity lastActivity = ActivityLifecycleManager.getInstance().getLastActivity();
                if (lastActivity != null) {
                    // 优先在栈顶Activity上展示强制更新弹窗
                    showUpdateDialog(lastActivity, info, autoInstall, DIALOG_SHOW_TYPE.FORCE);
                } else {
                    // The passed activity is the fallback only when no top activity is known, and
                    // only while it is neither finishing nor destroyed.
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    showUpdateDialog(activity, info, autoInstall, DIALOG_SHOW_TYPE.FORCE);
                }
            }
        });
    }

    /**
     * Only the application context is kept for the SDK and the preferences. The original context
     * is kept so the callback can tell whether it was an Activity. The callbacks arrive later, not
     * inside this call.
     */
    public void checkUpdate(final Context context) {
        final Context appContext = context.getApplicationContext();
        // 开启sdk日志
        LogUtil.getInstance(appContext).setSysoLog(true);
        final ClientUpdater mUpdater = ClientUpdater.getInstance(appContext);
        // 设置产品线 os参数
        mUpdater.setOsName(context.getString(R.string.app_update_os_name));
        // 设置产品线pres参数
        mUpdater.setTypeId("0");
        // 设置渠道信息
        mUpdater.setFrom(AppInfoUtils.getChannel(appContext));
        // 64位设备附加pre_abi参数
        if (AppInfoUtils.isArm64()){
            mUpdater.addParamValue("pre_abi","amv64");
        }
        mUpdater.checkUpdate(new IClientUpdaterCallback() {

            @Override
            public void onCompleted(ClientUpdateInfo clientUpdateInfo, RuleInfo ruleInfo) {
                Logger.t("UpdateManager").d("clientUpdateInfo:" + clientUpdateInfo + "||" + (clientUpdateInfo != null ? clientUpdateInfo.mStatus : null)
                        + "||" + ruleInfo + "||" + (ruleInfo != null ? ruleInfo.mSilentDown : null) + "||" + (ruleInfo != null ? ruleInfo.mNetwork : null)
                        + "||" + (clientUpdateInfo != null ? clientUpdateInfo.mStatus : null) + "||" + (clientUpdateInfo != null ? clientUpdateInfo.mIsForceUpdate : null) + "||" + showPosition);
                // A null result or an empty status skips everything, keeping the previous
                // updateInfo and showing nothing.
                if (clientUpdateInfo != null && !TextUtils.isEmpty(clientUpdateInfo.mStatus)) {
                    if ("1".equals(clientUpdateInfo.mStatus)) {
                        updateInfo = clientUpdateInfo;
                        // A silent download needs all four: rule silentDown "1", rule network "1",
                        // the device on Wi-Fi, and storage permission already held. No permission
                        // is requested here. The download passes autoInstall false, so
                        // UpdateService posts no progress notification for it.
                        if (ruleInfo != null && "1".equals(ruleInfo.mSilentDown)
                                && "1".equals(ruleInfo.mNetwork)
                                && SystemUtils.isWifi(appContext)) {
                            // 后台静默下载升级包
                            if (hasStoragePermission(appContext)) {
                                startDownloadService(appContext, clientUpdateInfo, false);
                            }
                        }

                        // A forced update can follow a silent download that already started above.
                        // The dialog is shown only when the checking context is a live Activity.
                        if ("1".equals(clientUpdateInfo.mIsForceUpdate)) {// 强制更新
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity.isFinishing() || activity.isDestroyed()) {
                                    return;
                                }
                                showForceUpdateDelayed(activity, clientUpdateInfo, true);
                            }
                        } else {
                            // Both position paths end in showUpdateConfirmDialog, which also needs
                            // the stored version to match. A first-time version therefore shows
                            // nothing here.
                            if (context instanceof Activity) {
                                if ("main".equals(showPosition)) {
                                    showMainPositionUpdate((Activity) context);
                                } else if ("user".equals(showPosition)) {
                                    showUserPositionUpdate((Activity) context);
                                }
                            }
                        }
                    } else {
                        // Clearing makes hasUpdate false and turns promptUpdate and the show
                        // methods into no-ops until a later check finds an update.
                        updateInfo = null;
                    }
                }

            }

            @Override
            public void onError(JSONObject jsonObject) {
            }

            @Override
            public void onException(JSONObject jsonObject) {
                Logger.t("UpdateManager").d("onException jsonObject : " + jsonObject);
            }

            @Override
            public void onFetched(JSONObject jsonObject) {
                Logger.t("UpdateManager").d("onFetched jsonObject : " + jsonObject);

                // JSONObject.get throws when "rule", "custom" or "showPosition" is missing, and a
                // wrong type fails the cast. Both are caught, leaving showPosition at its last
                // value.
                if (jsonObject != null) {
                    try {
                        JSONObject rule = (JSONObject) jsonObject.get("rule");
                        if (rule != null) {
                            JSONObject custom = (JSONObject) rule.get("custom");
                            if (custom != null) {
                                showPosition = custom.getString("showPosition");
                            }
                        }
                    } catch (Exception e) {
                        Logger.t("UpdateManager").e("onFetched error : " + e.toString());
                        e.printStackTrace();
                    }
                }

            }


        });
    }

    /**
     * True only from a completed check with status "1" until a later check returns another
     * non-empty status.
     */
    public boolean hasUpdate() {
        return updateInfo != null && "1".equals(updateInfo.mStatus);
    }

    /**
     * When permission is held, it downloads at once. Otherwise it asks through the top activity
     * and downloads only in the granted callback. No override is given for denial.
     */
    public void startDownload(Context context, ClientUpdateInfo clientUpdateInfo, boolean autoInstall) {
        if (hasStoragePermission(context)) {
            Logger.t("UpdateManager").d("has permission, doDownload, autoInstall : " + autoInstall);
            doDownload(context, clientUpdateInfo, autoInstall);
        } else {
            Activity lastActivity = ActivityLifecycleManager.getInstance().getLastActivity();
            String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionUtils.requestPermissions(lastActivity.getApplicationContext(),
                    permissions, new SuperPermissionCallback(lastActivity) {
                        @Override
                        public void onPermissionsGranted(String[] permissions) {
                            // Keeps the base callback's handling of the grant before the download
                            // starts.
                            super.onPermissionsGranted(permissions);
                            Logger.t("UpdateManager").d("grant permission, doDownload, autoInstall : " + autoInstall);
                            doDownload(context, clientUpdateInfo, autoInstall);
                        }
                    });
        }

    }

    // 展示升级弹窗，showNow为false时受展示次数和间隔限制
    public void promptUpdate(Activity activity, Boolean showNow) {
        // Nothing is shown until checkUpdate has stored a result with status "1".
        if (updateInfo == null) {
            return;
        }
        // The rate-limited path depends on whether this version name was stored by an earlier
        // call.
        if(!showNow){
            if (updateInfo.mVername.equals(PreferenceUtils.getPreference(activity.getApplicationContext(), "update_version", ""))){
                int show_times = PreferenceUtils.getPreference(activity.getApplicationContext(), "update_show_times", 0);
                // With no stored time the default is now, so the elapsed time is 0 and the dialog
                // is not shown. Example: show_times 1 and 25 hours since it was last shown shows it
                // and stores 2; after that this version is never shown again.
                long last_show_time = PreferenceUtils.getPreference(activity.getApplicationContext(), "update_last_shown_key", System.currentTimeMillis());
                //每24小时展示一次，最多展示2次
                if((System.currentTimeMillis() -last_show_time)>=24*60*60*1000 && show_times< 2){
                    showUpdateDialog(activity, updateInfo, true,DIALOG_SHOW_TYPE.USER);//更新弹窗
                    // Tells EventBus subscribers that the update dialog has just appeared.
                    EventBus.getDefault().post(new UpdateDialogShownEvent());
                    PreferenceUtils.putPreference(activity.getApplicationContext(), "update_show_times", show_times +1);
                    PreferenceUtils.putPreference(activity.getApplicationContext(), "update_last_shown_key", System.currentTimeMillis());
                }
            }else{
                // A version not seen before shows at once and resets the count to 1. Example:
                // after version A has used both showings, a new version B shows immediately with
                // count 1 and gets one more showing 24 hours later.
                showUpdateDialog(activity, updateInfo, true,DIALOG_SHOW_TYPE.USER);//更新弹窗
                EventBus.getDefault().post(new UpdateDialogShownEvent());
                PreferenceUtils.putPreference(activity.getApplicationContext(), "update_show_times", 1);
                PreferenceUtils.putPreference(activity.getApplicationContext(), "update_last_shown_key", System.currentTimeMillis());
            }
            // The version is stored on every call; only a shown dialog restarts the 24-hour wait.
            PreferenceUtils.putPreference(activity.getApplicationContext(), "update_version", updateInfo.mVername);
        }else{
            // showNow skips the limits and writes no preferences, so these showings neither use up
            // the two nor restart the 24-hour wait.
            showUpdateDialog(activity, updateInfo, true,DIALOG_SHOW_TYPE.USER);//更新弹窗
        }
    }

    /**
     * checkUpdate calls this when showPosition is "main". It can also be called directly, since it
     * re-checks the position and the stored info.
     */
    public void showMainPositionUpdate(Activity activity) {
        if (!canShowOnMainPosition()) {
            return;
        }

        showUpdateConfirmDialog(activity);
    }

    /**
     * Used by checkUpdate for position "user". It does the same guarded delegation as
     * showMainPositionUpdate.
     */
    public void showUserPositionUpdate(Activity activity) {
        if (!canShowOnUserPosition()) {
            return;
        }
        showUpdateConfirmDialog(activity);
    }
}
