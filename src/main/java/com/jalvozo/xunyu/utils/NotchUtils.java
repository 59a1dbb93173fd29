/*
 * Measures the height in pixels of a display cutout at the top of an activity's window. On API 28
 * and up with insets available, it sums the bottom edges of the cutout's bounding rectangles that
 * touch the top of the screen. Otherwise it picks a brand-specific lookup by Build.BRAND: two of
 * these call vendor classes through reflection and one uses the status bar height. Each lookup
 * gives 0 when it fails or no brand matches, and below API 23 the result is always 0.
 */
package com.jalvozo.xunyu.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class NotchUtils {
    public static int getCutoutHeight(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int cutoutHeight = 0;
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            // This else branch runs on API 23 to 27, and also on API 28 and up when the root
            // insets are null, as they are before the view is attached.
            if (windowInsets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                List<Rect> rects = displayCutout != null ? displayCutout.getBoundingRects() : null;
                if (rects != null) {
                    for (Rect rect : rects) {
                        // Only rectangles starting at the top edge count, and their bottom is
                        // their height; two such rectangles with bottoms of 80 add up to 160.
                        if (rect.top == 0) {
                            cutoutHeight += rect.bottom;
                            com.orhanobut.logger.Logger.t("CutoutUtil").d("CutoutUtil:" + cutoutHeight);
                        }
                    }
                }
            } else {
                String brand = Build.BRAND;
                if (brand.equalsIgnoreCase("HUAWEI") || brand.equalsIgnoreCase("HONOR")) {
                    cutoutHeight = getNotchHeightAtHuawei(activity.getApplicationContext());
                } else if (brand.equalsIgnoreCase("vivo")) {
                    cutoutHeight = getNotchHeightAtVivo(activity.getApplicationContext());
                } else if (brand.equalsIgnoreCase("oppo") || brand.equalsIgnoreCase("xiaomi")) {
                    cutoutHeight = getNotchHeightAtOppoAndXiaomi(activity.getApplicationContext());
                }
            }
        }
        return cutoutHeight;
    }

    public static int getNotchHeightAtHuawei(Context context) {
        int[] ret = {0, 0};
        try {
            ClassLoader loader = context.getClassLoader();
            Class clazz = loader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method getNotchSize = clazz.getMethod("getNotchSize");
            // If the class or method is missing, ret stays {0, 0}, so the second element returned
            // below is 0.
            ret = (int[]) getNotchSize.invoke(clazz);
        } catch (Exception e) {
            com.orhanobut.logger.Logger.t("CutoutUtil").d("getNotchHeightAtHuawei:" + e);
        }
        return ret[1];
    }

    public static int getNotchHeightAtOppoAndXiaomi(Context context) {
        int height = 0;
        // The platform status_bar_height dimension stands in as the cutout height; a missing
        // resource gives ID 0 and a result of 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
            com.orhanobut.logger.Logger.t("CutoutUtil").d("getNotchHeightAtOppoAndXiaomi::" + height);
        }
        return height;
    }

    public static int getNotchHeightAtVivo(Context context) {
        int[] ret = {0, 0};
        try {
            ClassLoader loader = context.getClassLoader();
            Class clazz = loader.loadClass("android.util.FtFeature");
            Method isFeatureSupport = clazz.getMethod("isFeatureSupport", int.class);
            ret = (int[]) isFeatureSupport.invoke(clazz, 0x00000020);
        } catch (Exception e) {
            com.orhanobut.logger.Logger.t("CutoutUtil").d("getNotchHeightAtVivo:" + e);
        }
        return ret[1];
    }
}
