/*
 * Bundles one permission request: the permission names, an optional result callback, and a weakly
 * held context that falls back to the application context.
 */
package com.jalvozo.xunyu.utils.permission

import android.content.Context
import com.jalvozo.xunyu.BaseApplication
import java.lang.ref.WeakReference

class PermissionRequest(context: Context?, val permissions: Array<String>, val callback: PermissionResultCallback?) {
    private val contextRef: WeakReference<Context> = WeakReference(context ?: BaseApplication.appContext)

    val context: Context
        get() = contextRef.get() ?: BaseApplication.appContext
}
