/*
 * Runs one runtime permission request inside its own short-lived activity, so any Context can ask
 * for permissions. startPermissionRequest stores the caller's callback in a static map under a
 * random UUID. It then launches this activity with the permissions and that id as intent extras.
 * onCreate asks the system for the permissions, or finishes at once when there is nothing to ask
 * or the platform is below API 23. Finishing leads to onDestroy, which fires and removes the
 * stored callback, so the caller learns only that the request ended, not which permissions were
 * granted.
 */
package com.jalvozo.xunyu.utils.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalvozo.xunyu.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 权限请求页面
 *
 */

public class PermissionActivity extends Activity {
    private static final String KEY_REQUEST_ID = "key_request_id";
    private static final String KEY_REQUEST_PERMISSIONS = "key_request_permissions";
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    private static final int REQUEST_CODE_RUNTIME_PERMISSIONS = 0x0111;

    /**
     * Static map shared between the launching call and the activity instance; an entry lives from
     * startPermissionRequest until onDestroy or a failed launch.
     */
    private static Map<String, ResultCallback> pendingCallbacks = new HashMap<>();

    /**
     * Read from the intent in onCreate; it keys this instance's entry in pendingCallbacks.
     */
    private String requestId;

    /**
     * 结束当前请求
     */
    private void finishRequest() {
        // Runs from onDestroy, so the callback fires however the activity ends; removing the entry
        // right after means a later lookup with the same id finds nothing.
        ResultCallback callback = pendingCallbacks.get(requestId);
        if (callback != null) {
            callback.onResult();
            pendingCallbacks.remove(requestId);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setTransparentStatusBar(Activity activity) {
        // setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * 发起权限请求
     *
     * @param context     上下文
     * @param permissions 请求的权限，格式为：android.permission.CAMERA
     * @param callback    响应回调用
     */
    public static void startPermissionRequest(final Context context, final String[] permissions,
                                              final ResultCallback callback) {
        SystemUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no callback, nothing is registered and no activity is launched.
                if (callback == null) {
                    return;
                }

                // 使用UUID标识请求
                String uuid = UUID.randomUUID().toString();
                // Registered before the launch so the new activity can find it by id when it is
                // destroyed.
                pendingCallbacks.put(uuid, callback);

                try {
                    Intent intent = new Intent(context, PermissionActivity.class);
                    intent.putExtra(KEY_REQUEST_PERMISSIONS, permissions);
                    intent.putExtra(KEY_REQUEST_ID, uuid);
                    // NEW_TASK lets a non-Activity context, such as the application, start this
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // If the launch throws, the entry is dropped and the caller is answered at
                    // once rather than left waiting.
                    pendingCallbacks.remove(uuid);
                    callback.onResult();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTransparentStatusBar(this);

        requestId = getIntent().getStringExtra(KEY_REQUEST_ID);
        String[] permissions = getIntent().getStringArrayExtra(KEY_REQUEST_PERMISSIONS);
        // Below API 23 permissions are granted at install, and an empty or missing list has
        // nothing to ask; both finish straight away, which still fires the callback through
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length != 0) {
            try {
                requestPermissions(permissions, REQUEST_CODE_RUNTIME_PERMISSIONS);
            } catch (Exception e) {

            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishRequest();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not inspected; finishing triggers onDestroy, which reports completion
        // to the stored callback.
        finish();
    }

    /**
     * 发起权限的结果回调
     */
    interface ResultCallback {
        /**
         * Carries no arguments; a receiver must check permission state itself to learn the
         * outcome.
         */
        void onResult();
    }
}
