/*
 * Default PermissionResultCallback that hands each outcome to the PermissionManager singleton on
 * the main thread. Grants go to its listeners, rationale cases reopen the explanation dialog with
 * this object as callback, and denials not caused by cancel may show the settings dialog. The
 * context is held weakly, with the application context as a fallback.
 */
package com.jalvozo.xunyu.utils.permission;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvozo.xunyu.BaseApplication;

import java.lang.ref.WeakReference;

public class SuperPermissionCallback implements PermissionResultCallback {

    private final Handler mainHandler;
    /**
     * Held weakly so a pending callback does not keep an Activity alive.
     */
    private final WeakReference<Context> contextRef;

    public SuperPermissionCallback(Context context) {
        contextRef = new WeakReference<>(context);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private Context getContext() {
        // Once the Activity is collected, the application context is used, and PermissionManager
        // then shows no dialogs.
        if (contextRef.get() != null)
            return contextRef.get();
        else
            return BaseApplication.Companion.getAppContext();
    }

    private void handleDeniedPermissions(String[] permissions, boolean allHasRationale) {
        PermissionManager.getInstance().handleDeniedPermissions(getContext(), permissions, allHasRationale);
    }

    private void handleRationalePermissions(String[] permissions) {
        // Passing this means a confirm-driven re-request reports back to the same object.
        PermissionManager.getInstance().handleRationalePermissions(getContext(), permissions, this);
    }

    @Override
    public void onRationaleRequired(final String[] permissions) {
        // Posting to the main looper runs the dialog work on the UI thread whichever thread calls
        // this.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleRationalePermissions(permissions);
            }
        });
    }

    @Override
    public void onPermissionsGranted(final String[] permissions) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PermissionManager.getInstance().handleGrantedPermissions(permissions);
            }
        });
    }

    /**
     * 权限被拒绝
     *
     * @param permissions 申请的所有权限
     * @param allHasRationale 是否所有权限都可以弹rationale框
     * @param onCancel 是否点击了取消按钮
     */
    @Override
    public void onPermissionDenied(final String[] permissions, final boolean allHasRationale, boolean onCancel) {
        // A denial caused by cancel is ignored; no settings dialog is considered.
        if(!onCancel) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleDeniedPermissions(permissions, allHasRationale);
                }
            });
        }
    }
}
