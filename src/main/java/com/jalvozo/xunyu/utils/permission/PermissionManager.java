/*
 * Process-wide singleton that turns permission request outcomes into UI and notifications. Grants
 * are passed to every registered GrantedListener. Before a re-request it shows a dialog explaining
 * why the permissions are needed. When a denied permission can no longer show a rationale, it
 * offers a dialog that opens the app's system settings page. Dialogs appear only when the given
 * Context is an Activity; each kind is held in one field, and the previous one is dismissed before
 * a replacement is built. The rationale dialog's confirm button re-requests through
 * PermissionUtils.requestPermissionsRaw, defaulting to a SuperPermissionCallback that routes
 * results back here.
 */
package com.jalvozo.xunyu.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Keep;

import com.baidu.pass.biometrics.base.utils.ResUtils;
import com.baidu.pass.view.CommonDialog;
import com.jalvozo.xunyu.ActivityLifecycleManager;
import com.jalvozo.xunyu.BaseApplication;
import com.jalvozo.xunyu.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 权限管控类.
 *
 */
@Keep
public class PermissionManager implements ActivityLifecycleManager.AppStateChangeListener {
    /**
     * Created lazily in getInstance.
     */
    private static PermissionManager sInstance;
    /**
     * CopyOnWriteArrayList lets handleGrantedPermissions iterate over a snapshot while listeners
     * add or remove themselves.
     */
    private List<GrantedListener> mPermissionListeners = new CopyOnWriteArrayList<GrantedListener>();
    /**
     * Last settings dialog shown, kept so a newer one can dismiss it first.
     */
    private CommonDialog mGotoSettingDialog;
    /**
     * Last rationale dialog shown, kept for the same replace-and-dismiss step.
     */
    private CommonDialog mRationaleDialog;

    private PermissionManager() {
        // Registers for app state changes once, when the single instance is built.
        ActivityLifecycleManager.getInstance().addOnAppStateChangeListener(this);
    }

    /**
     * 点击"去设置"按钮后，引导去系统设置界面
     */
    private void onGotoSettingsClicked(View view) {
        gotoPermissionSettings();
    }

    /**
     * 返回单例
     */
    public static PermissionManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed it from each constructing one.
        if (sInstance == null) {
            synchronized (PermissionManager.class) {
                if (sInstance == null) {
                    sInstance = new PermissionManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 权限被拒绝，且被勾选了"不再提醒"后，引导去系统设置界面
     */
    private void gotoPermissionSettings() {
        // Prefers the last activity so the settings screen opens from the current task; the
        // application context needs the NEW_TASK flag added below.
        Context context = ActivityLifecycleManager.getInstance().getLastActivity();
        if (context == null) {
            context = BaseApplication.Companion.getAppContext();
        }
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The uri "package:<own package name>" selects this app's details page for the settings
        // action.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 权限被拒绝，且被勾选了"不再提醒"，弹出dialog引导去系统设置界面
     */
    private void showSettingDialog(Context context, String[] permissions) {
        String[] permissionLabels = PermissionUtils.getPermissionLabels(permissions);
        // Labels are joined with "、", so two permissions labelled A and B read as "A、B" in the
        // message.
        String message = context.getString(R.string.core_permission_dialog_always_failed_message,
                context.getString(R.string.core_app_name), TextUtils.join("、", permissionLabels));

        // A non-Activity context, such as the application fallback, shows nothing.
        if (context instanceof Activity) {
            // Only a dialog whose owner activity is still alive and not finishing is dismissed
            // before being replaced.
            if (mGotoSettingDialog != null && mGotoSettingDialog.getOwnerActivity() != null &&
                    mGotoSettingDialog.getOwnerActivity().isDestroyed() == false && mGotoSettingDialog.getOwnerActivity().isFinishing() == false) {
                mGotoSettingDialog.dismiss();
            }
            mGotoSettingDialog = new CommonDialog.Builder(context)
                    .setTitle(ResUtils.getString(R.string.core_permission_dialog_title))
                    .setMessage(message)
                    .setPositiveBtn(
                            ResUtils.getString(R.string.core_permission_dialog_goto_settings), v -> onGotoSettingsClicked(v))
                    .setNegativeButton(ResUtils.getString(R.string.core_permission_dialog_cancel), null)
                    .build();
            mGotoSettingDialog.show();
        }
    }

    /**
     * 添加权限变化监听
     */
    public void addPermissionListener(GrantedListener listener) {
        // Null and already-registered listeners are ignored, so each listener is notified once per
        // grant.
        if (listener != null && mPermissionListeners.contains(listener) == false) {
            mPermissionListeners.add(listener);
        }
    }

    /**
     * 权限被拒绝时，若有权限被勾选了"不再提醒"，弹出dialog引导去系统设置界面
     *
     * @param context     activity或application
     * @param permissions 被拒绝的权限申请列表
     * @param hasRationalePermission 是否有可以进行rationale弹窗的权限
     */
    public void handleDeniedPermissions(Context context, String[] permissions, boolean hasRationalePermission) {
        // Only when not every denied permission can show a rationale; otherwise nothing is shown.
        if (!hasRationalePermission) {
            // The application context sends shouldShowRationale down its non-Activity, reflection
            // path.
            String[] nonRationalePermissions = PermissionUtils.getNonRationalePermissions(
                    BaseApplication.Companion.getAppContext(), permissions);
            if (nonRationalePermissions.length > 0) {
                // 有权限的"不再提醒"了,弹出dialog,引导去系统设置界面
                showSettingDialog(context, permissions);
            }
        }
    }

    /**
     * 处理各个权限申请成功
     */
    public void handleGrantedPermissions(String[] permissions) {
        for (GrantedListener listener : mPermissionListeners) {
            if (listener != null) {
                listener.onGranted(permissions);
            }
        }
    }


    /**
     * 处理申请权限时rationale弹窗的展示
     */
    public void handleRationalePermissions(Context context, String[] permissions, PermissionResultCallback callback) {
        // Same dialog, with no extra action on the cancel button.
        handleRationalePermissions(context, permissions, callback, null);
    }

    /**
     * 移除权限变化监听
     */
    public void removePermissionListener(GrantedListener listener) {
        mPermissionListeners.remove(listener);
    }

    /**
     * 处理申请权限时rationale弹窗的展示(可携带点击取消按钮时的自定义回调)
     */
    public void handleRationalePermissions(final Context context, final String[] permissions,
                                           final PermissionResultCallback callback,
                                           final DialogClickListener listener) {
        String message;
        int titles;
        int positiveBtn;

        // A single permission whose info has positive title and message resource ids gets its own
        // purpose text and confirm label. Any other case, for example two permissions, falls back
        // to the generic message listing their labels.
        if (permissions != null && permissions.length == 1 &&
                PermissionUtils.getPermissionInfo(permissions[0]) != null &&
                PermissionUtils.getPermissionInfo(permissions[0]).getDescTitle() > 0 &&
                PermissionUtils.getPermissionInfo(permissions[0]).getDescMessage() > 0) {
            titles = PermissionUtils.getPermissionInfo(permissions[0]).getDescTitle();
            message = context.getString(PermissionUtils.getPermissionInfo(permissions[0]).getDescMessage());
            positiveBtn = R.string.core_permission_purpose_dialog_confirm;
        } else {
            String[] permissionLabels = PermissionUtils.getPermissionLabels(permissions);
            message = context.getString(R.string.core_permission_dialog_rationale_message,
                    context.getString(R.string.core_app_name), TextUtils.join("、", permissionLabels));
            titles = R.string.core_permission_dialog_title;
            positiveBtn = R.string.core_permission_dialog_confirm;
        }

        // As with the settings dialog, only an Activity context shows anything, after dismissing a
        // still-live previous dialog.
        if (context instanceof Activity) {
            if (mRationaleDialog != null && mRationaleDialog.getOwnerActivity() != null &&
                    mRationaleDialog.getOwnerActivity().isDestroyed() == false && mRationaleDialog.getOwnerActivity().isFinishing() == false) {
                mRationaleDialog.dismiss();
            }
            mRationaleDialog = new CommonDialog.Builder(context)
                    .setTitle(ResUtils.getString(titles))
                    .setMessage(message)
                    .setPositiveBtn(ResUtils.getString(positiveBtn), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a caller callback a SuperPermissionCallback is used; when it
                            // reports that a rationale is needed, it calls back into this method,
                            // so the dialog can appear again.
                            PermissionUtils.requestPermissionsRaw(context, permissions, callback == null ? new SuperPermissionCallback(context) : callback);
                        }
                    })
                    .setNegativeButton(ResUtils.getString(R.string.core_permission_purpose_dialog_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cancel listener is optional; without one, the cancel button
                            // triggers no extra action here.
                            if(listener != null) {
                                listener.onClick(v);
                            }
                        }
                    }).build();
            mRationaleDialog.show();
        }
    }

    /**
     * Required by the lifecycle listener registered in the constructor; app state changes trigger
     * nothing here.
     */
    @Override
    public void onForeground() {

    }

    @Override
    public void onBackToLauncher() {

    }

    @Override
    public void onHomeToLauncher() {

    }

    /**
     * Optional custom action for the rationale dialog's cancel button.
     */
    public interface DialogClickListener {
        void onClick(View view);
    }
}
