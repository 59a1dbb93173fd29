/*
 * Reports true when the activity tracker has no last activity, or when it holds exactly one
 * activity whose runtime class name matches one of the listed push-proxy activity class names.
 */
@file:JvmName("PushProxyChecker")

package com.jalvozo.xunyu.utils

import android.text.TextUtils
import com.jalvozo.xunyu.ActivityLifecycleManager

/**
 * Fully qualified class names, compared exactly and case-sensitively.
 */
private val proxyActivities = arrayOf(
    "com.baidu.android.pushservice.mzproxy.MzNotifyActivity",
    "com.vivo.push.sdk.LinkProxyClientActivity",
    "com.baidu.android.pushservice.opproxy.OpNotifyActivity",
    "com.baidu.android.pushservice.hwproxy.HwNotifyActivity",
)

fun isLastActivityProxy(): Boolean {
    val activeActivity = ActivityLifecycleManager.getInstance().lastActivity ?: return true
    if (ActivityLifecycleManager.getInstance().activityStackSize == 1) {
        val pushProxyActivity = activeActivity.javaClass.name
        for (activity in proxyActivities) {
            if (TextUtils.equals(pushProxyActivity, activity)) {
                return true
            }
        }
    }
    return false
}
