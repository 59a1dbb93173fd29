package com.jalvozo.xunyu.utils.permission;

/**
 * 权限请求响应回调.
 *
 */

public interface PermissionResultCallback {
    // 需要解释权限
    void onRationaleRequired(String[] deniedPermissions);

    // 权限已申请成功
    void onPermissionsGranted(String[] requestPermissions);

    // 权限已申请失败
    void onPermissionDenied(String[] deniedPermissions, boolean allHasRationale, boolean onCancel);
}
