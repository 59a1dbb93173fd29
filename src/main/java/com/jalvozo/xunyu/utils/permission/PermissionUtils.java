/*
 * Static helpers for Android runtime permissions. Requests, labels and PermissionInfo descriptions
 * all go to one shared PermissionRequestExecutor. requestPermissions and
 * requestPermissionsWithInfo use its normal request path, and requestPermissionsRaw uses its raw
 * path. The remaining methods filter permission arrays, either by grant state through
 * PermissionChecker or by whether a rationale should be shown. Filters keep input order and return
 * a new array, which is empty when nothing matches.
 */
package com.jalvozo.xunyu.utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.PermissionChecker;

import com.baidu.duer.superapp.core.permission.PermissionInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取权限相关信息、判断权限等工具类。
 *
 */
public class PermissionUtils {
    // 请求权限的工具类。
    private static final PermissionRequestExecutor requestExecutor = new PermissionRequestExecutor();


    /**
     * 请求权限
     * @param context 上下文
     * @param permissions 想要申请的权限
     * @param callback 结果回调
     */
    public static void requestPermissions(Context context, String[] permissions, PermissionResultCallback callback) {
        // Passes null descriptions to the executor.
        requestPermissionsWithInfo(context, permissions, callback, null);
    }

    /**
     * 请求权限
     * @param context 上下文
     * @param permissions 想要申请的权限
     * @param callback 结果回调
     * @param permissionInfos 权限描述
     */
    public static void requestPermissionsWithInfo(Context context, String[] permissions,
                                                  PermissionResultCallback callback, Map<String, PermissionInfo> permissionInfos) {
        // The executor is a static field, so every request goes through the same instance.
        requestExecutor.requestPermissions(context, permissions, callback, permissionInfos);
    }

    /**
     * 获取没有"解释作用"的权限（即shouldShowRequestPermissionRationale为false的不需要解释的权限）
     * @param context 上下文
     * @param permissions 待判断的权限列表
     * @return 无需解释权限
     */
    public static String[] getNonRationalePermissions(Context context, String[] permissions) {
        // A false rationale flag covers permissions that cannot show one, including every
        // permission below API 23. Example: for [CAMERA, LOCATION] where only CAMERA may show one,
        // the result is [LOCATION].
        List<String> result = new ArrayList<String>();
        for (String permission : permissions) {
            if (!PermissionUtils.shouldShowRationale(context, permission)) {
                result.add(permission);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * 判断权限列表中哪些是未授权的权限
     * @param context 上下文
     * @param permissions 待判断的权限列表
     * @return 未授权权限列表
     */
    public static String[] getUngrantedPermissions(Context context, String[] permissions) {
        List<String> result = new ArrayList<String>();
        for (String permission : permissions) {
            // Checked against this process's pid and uid and the context's package.
            int grantResult = PermissionChecker.checkPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
            // Any result other than PERMISSION_GRANTED counts as ungranted, including
            // PermissionChecker's app-op denial.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result.add(permission);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * 获取权限的名字，如CAMERA => 照相机
     * @param permission 请求权限的名称 如android.permission.CAMERA
     */
    public static String getPermissionLabel(String permission) {
        return requestExecutor.getPermissionLabel(permission);
    }

    /**
     * 获取对应的权限名称，如照相机, 定位
     * @return 权限名称
     */
    public static String[] getPermissionLabels(String[] permissions) {
        // The result is parallel to the input: labels[i] describes permissions[i].
        int permissionCount = permissions.length;
        String[] labels = new String[permissionCount];
        for (int i = 0; i < permissionCount; i++) {
            labels[i] = getPermissionLabel(permissions[i]);
        }

        return labels;
    }

    /**
     * 获取权限描述
     */
    public static PermissionInfo getPermissionInfo(String permission) {
        return requestExecutor.getPermissionInfo(permission);
    }

    /**
     * 找出shouldShowRequestPermissionRationale为true的权限集合
     */
    public static String[] getRationalePermissions(Context context, String[] permissions) {
        List<String> result = new ArrayList<String>();
        for (String permission : permissions) {
            if (PermissionUtils.shouldShowRationale(context, permission)) {
                result.add(permission);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Checks whether you should show UI with rationale for requesting a permission.
     * @param context 传进来的context可以是Activity 或 Application（方便统一调用）
     * @param permission A permission your app wants to request.
     */
    public static boolean shouldShowRationale(Context context, String permission) {
        // Below API 23, false is returned for every permission, so getNonRationalePermissions
        // returns the full input and getRationalePermissions returns none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (context instanceof Activity) {
            return ((Activity) context).shouldShowRequestPermissionRationale(permission);
        } else {
            PackageManager pm = context.getPackageManager();

            // For a non-Activity context, the same-named public method is looked up on the
            // PackageManager's runtime class. Any failure falls through to false, so such callers
            // treat the permission as having no rationale.
            Class PMClass = pm.getClass();
            try {
                Method method = PMClass.getMethod("shouldShowRequestPermissionRationale", String.class);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return (boolean) method.invoke(pm, permission);
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * 调用系统方法 直接请求权限
     */
    public static void requestPermissionsRaw(Context context, String[] permissions, PermissionResultCallback callback) {
        // Uses the executor's raw request path, with no descriptions.
        requestExecutor.requestPermissionsRaw(context, permissions, callback, null);
    }
}
