/*
 * Runs runtime permission requests. The public entry points stop early when nothing is missing or
 * a rationale is due; otherwise submitRequest either queues a PermissionRequest or runs it at
 * once. execRequest picks the permissions whose purpose dialog has not been shown yet, and
 * showPurposeDialogs chains those dialogs until the list is empty, then launches
 * PermissionActivity. Each reported outcome goes through a notify method, which then calls
 * requestNext, so a queued request runs after the previous one finishes. Descriptions come from a
 * caller-supplied map first and the companion table second.
 */
package com.jalvozo.xunyu.utils.permission

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.baidu.duer.superapp.core.permission.PermissionInfo
import com.baidu.pass.biometrics.base.utils.ResUtils
import com.baidu.pass.view.CommonDialog
import com.jalvozo.xunyu.ActivityLifecycleManager
import com.jalvozo.xunyu.BaseApplication
import com.jalvozo.xunyu.R
import com.jalvozo.xunyu.utils.PreferenceUtils
import com.jalvozo.xunyu.utils.permission.PermissionUtils.getRationalePermissions
import com.jalvozo.xunyu.utils.permission.PermissionUtils.getUngrantedPermissions
import com.orhanobut.logger.Logger
import java.util.HashMap
import java.util.LinkedList

class PermissionRequestExecutor {
    /**
     * Open purpose dialogs keyed by permission name, so a new dialog for a permission can replace
     * an old one. An entry is removed when its dialog is dismissed.
     */
    private val dialogByPermission = HashMap<String, Dialog>()
    /**
     * Requests waiting for the executor to become ready; requestNext runs them first in, first
     * out.
     */
    private val pendingRequests = LinkedList<PermissionRequest>()
    /**
     * While false, submitRequest queues requests on Android Q and above, and requestNext does
     * nothing.
     */
    private var ready = true

    /**
     * Takes the oldest queued request, if any, and runs it. Queued requests run with no
     * description map, so their purpose dialogs come only from the companion table.
     */
    private fun requestNext() {
        if (!ready) return
        pendingRequests.pollFirst()?.let {
            execRequest(it, null)
        }
    }

    /**
     * Works out which permissions need a purpose dialog first, then either shows those dialogs or
     * goes straight to the system request.
     */
    private fun execRequest(request: PermissionRequest, permissionDescMap: Map<String, PermissionInfo>?) {
        val context = request.context
        val permissions = request.permissions
        val callback = request.callback

        Logger.t("PermissionUtil").d("execRequest:: context=$context, permissions=${permissions.contentToString()}")

        // Permissions whose purpose dialog has to be shown before the request
        val purposePermissions = LinkedList<PermissionInfo>()
        // A permission gets a purpose dialog only if its description has showPurpose set and its
        // preference flag says the dialog was never shown. E.g. for [CAMERA, RECORD_AUDIO], where
        // only the CAMERA flag is already true and both have showPurpose, just RECORD_AUDIO's info
        // is added.
        permissions.forEach {
            // The caller's map wins over the companion table for the same permission.
            val permissionInfo = permissionDescMap?.get(it) ?: PermissionRequestExecutor.permissionInfo[it]
            val showed = PreferenceUtils.getPreference(BaseApplication.appContext, "key_permission_purpose_showed_" + it, false)
            if (permissionInfo != null && permissionInfo.showPurpose && !showed) {
                purposePermissions.add(permissionInfo)
            }
        }

        Logger.t("PermissionUtil").d("execRequest:: purposePermissions=$purposePermissions")

        // Dialogs need an activity: the request's own context if it is one, otherwise the last
        // activity tracked by ActivityLifecycleManager.
        val activity: Activity? = if (context is Activity) {
            context
        } else if (ActivityLifecycleManager.getInstance().lastActivity != null) {
            ActivityLifecycleManager.getInstance().lastActivity
        } else {
            null
        }

        // Without an activity the purpose dialogs are skipped entirely and the system request is
        // made directly.
        if (purposePermissions.isNotEmpty() && activity != null) {
            showPurposeDialogs(context, activity, permissions, purposePermissions, callback)
        } else {
            startPermissionActivity(context, permissions, callback)
        }
    }

    /**
     * Reports a denial, or a user cancel of a purpose dialog, then moves on to the next queued
     * request.
     */
    private fun notifyResult(permissions: Array<String>, callback: PermissionResultCallback?, cancelByUser: Boolean, userDeniedRequest: Boolean) {
        callback?.onPermissionDenied(permissions, userDeniedRequest, cancelByUser)
        requestNext()
    }

    /**
     * Like the other notifiers, this calls requestNext after the callback, so the queue advances
     * even when the callback is null.
     */
    private fun notifyAllGranted(permissions: Array<String>, callback: PermissionResultCallback?) {
        callback?.onPermissionsGranted(permissions)
        requestNext()
    }

    /**
     * Used when a requested permission still has a rationale to show; no system request is made
     * for this call.
     */
    private fun notifyDenied(permissions: Array<String>, callback: PermissionResultCallback?) {
        callback?.onRationaleRequired(permissions)
        requestNext()
    }

    /**
     * Shows purpose dialogs one at a time by recursion: each confirm pops the next entry, and once
     * the list is empty the system request starts. Cancel on any dialog ends the chain and reports
     * a user cancel without a system request.
     */
    private fun showPurposeDialogs(context: Context, activity: Activity, permissions: Array<String>, purposePermissions: LinkedList<PermissionInfo>, callback: PermissionResultCallback?) {
        val p = purposePermissions.pollFirst()
        // An entry with an empty permission name also ends the chain and goes to the system
        // request, so any entries still left are never shown.
        if (p == null || TextUtils.isEmpty(p.permission)) {
            startPermissionActivity(context, permissions, callback)
            return
        }

        // Closes any dialog still open for this permission. The dismiss listener below removes
        // only entries that map to its own dialog, so the old dialog's listener cannot remove the
        // new entry.
        dialogByPermission[p.permission]?.dismiss()
        val dialog = CommonDialog.Builder(activity)
                .setTitle(ResUtils.getString(p.descTitle))
                .setMessage(ResUtils.getString(p.descMessage))
                .setNegativeButton(ResUtils.getString(R.string.core_permission_purpose_dialog_cancel)) {
                    // Both buttons mark the purpose as shown, so whatever the user chose, this
                    // permission's dialog is skipped on later requests.
                    PreferenceUtils.putPreference(BaseApplication.appContext, "key_permission_purpose_showed_" + p.permission, true)
                    notifyResult(permissions, callback, true, false)
                }
                .setPositiveBtn(ResUtils.getString(R.string.core_permission_purpose_dialog_confirm)) {
                    PreferenceUtils.putPreference(BaseApplication.appContext, "key_permission_purpose_showed_" + p.permission, true)
                    showPurposeDialogs(context, activity, permissions, purposePermissions, callback)
                }
                .build()
        dialog.setOnDismissListener {
            // filterKeys builds a separate map, so entries can be removed from dialogByPermission
            // while iterating its result.
            dialogByPermission.filterKeys { dialogByPermission[it] == dialog }.forEach {
                dialogByPermission.remove(it.key)
            }
        }
        dialogByPermission[p.permission] = dialog
        dialog.show()
    }

    /**
     * Launches PermissionActivity. The lambda decides the outcome by re-reading the grant state of
     * the requested permissions.
     */
    private fun startPermissionActivity(context: Context, permissions: Array<String>, callback: PermissionResultCallback?) {
        PermissionActivity.startPermissionRequest(context, permissions) {
            val denied = getUngrantedPermissions(context, permissions)
            // Every permission still missing shows a rationale: the user may be asked again, so no
            // settings dialog; one that shows none was denied for good
            val hasDenied = denied.isNotEmpty() && getRationalePermissions(context, denied).size == denied.size

            val otherDenied = getUngrantedPermissions(context, permissions)
            if (otherDenied.isEmpty()) {
                notifyAllGranted(permissions, callback)
            } else {
                // Only the permissions still missing are reported, with hasDenied passed as
                // userDeniedRequest and cancelByUser false.
                notifyResult(otherDenied, callback, false, hasDenied)
            }
        }
    }

    /**
     * Public entry point that stops early before queuing. Null or empty input returns with no
     * callback at all, and before Android M everything is reported granted, since permissions are
     * granted at install there.
     */
    fun requestPermissions(context: Context?, permissions: Array<String>?, callback: PermissionResultCallback?, permissionDescMap: Map<String, PermissionInfo>?) {
        if (permissions == null || permissions.isEmpty()) {
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notifyAllGranted(permissions, callback)
            return
        }

        val ungrantedPermissions: Array<String> = getUngrantedPermissions(context ?: BaseApplication.appContext, permissions)
        if (ungrantedPermissions.isEmpty()) {
            notifyAllGranted(permissions, callback)
            return
        }

        // If any requested permission still has a rationale, the caller is asked to show it and no
        // request is made. This checks all requested permissions, not only the ungranted ones.
        val deniedPermissions = getRationalePermissions(context ?: BaseApplication.appContext, permissions)
        if (deniedPermissions.isNotEmpty()) {
            notifyDenied(permissions, callback)
            return
        }

        submitRequest(context, permissions, callback, permissionDescMap)
    }

    /**
     * The request without the checks requestPermissions makes first.
     */
    fun requestPermissionsRaw(context: Context?, permissions: Array<String>, callback: PermissionResultCallback?, permissionDescMap: Map<String, PermissionInfo>?) =
        submitRequest(context, permissions, callback, permissionDescMap)

    /**
     * Returns the localized name from the companion table. Gives an empty string when the
     * permission is null or unknown, or its name resource is not above zero.
     */
    fun getPermissionLabel(permission: String?): String? {
        val info = permissionInfo[permission]
        return if (info != null && info.name > 0) {
            BaseApplication.appContext.resources.getString(info.name)
        } else {
            ""
        }
    }

    /**
     * Looks only in the companion table, never in a caller's description map.
     */
    fun getPermissionInfo(permission: String?): PermissionInfo? {
        return permissionInfo[permission]
    }

    /**
     * Makes no grant or rationale checks. When run at once the description map goes to
     * execRequest, but a queued request drops it.
     */
    fun submitRequest(context: Context?, permissions: Array<String>, callback: PermissionResultCallback?, permissionDescMap: Map<String, PermissionInfo>?) {
        // On Android Q and above the request is queued while the executor is not ready
        val request = PermissionRequest(context, permissions, callback)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ready) {
            pendingRequests.addLast(request)
            return
        }

        execRequest(request, permissionDescMap)
    }

    companion object {
        /**
         * Built-in descriptions, created on first use. The location, camera, record and contacts
         * entries pass a title, a message and true. The rest pass only the permission and a name
         * resource.
         */
        private val permissionInfo by lazy {
            mapOf<String, PermissionInfo>(
                    Manifest.permission.ACCESS_FINE_LOCATION to PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION,
                            R.string.core_permission_fine_location_name, R.string.core_permission_location_desc_title,
                            R.string.core_permission_location_desc_message, true),
                    Manifest.permission.ACCESS_COARSE_LOCATION to PermissionInfo(Manifest.permission.ACCESS_COARSE_LOCATION,
                            R.string.core_permission_coarse_location_name, R.string.core_permission_location_desc_title,
                            R.string.core_permission_location_desc_message, true),
                    Manifest.permission.CAMERA to PermissionInfo(Manifest.permission.CAMERA,
                            R.string.core_permission_camera_name, R.string.core_permission_camera_desc_title,
                            R.string.core_permission_camera_desc_message, true),
                    Manifest.permission.RECORD_AUDIO to PermissionInfo(Manifest.permission.RECORD_AUDIO,
                            R.string.core_permission_record_name, R.string.core_permission_record_desc_title,
                            R.string.core_permission_record_desc_message, true),
                    Manifest.permission.READ_CONTACTS to PermissionInfo(Manifest.permission.READ_CONTACTS,
                            R.string.core_permission_read_contacts_name, R.string.core_permission_contacts_desc_title,
                            R.string.core_permission_contacts_desc_message, true),
                    Manifest.permission.WRITE_CONTACTS to PermissionInfo(Manifest.permission.WRITE_CONTACTS,
                            R.string.core_permission_write_contacts_name, R.string.core_permission_contacts_desc_title,
                            R.string.core_permission_contacts_desc_message, true),
                    Manifest.permission.READ_PHONE_STATE to PermissionInfo(Manifest.permission.READ_PHONE_STATE, R.string.core_permission_read_phone_state),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE to PermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.core_permission_write_external_storage),
                    Manifest.permission.CALL_PHONE to PermissionInfo(Manifest.permission.CALL_PHONE, R.string.core_permission_call_phone),
                    Manifest.permission.GET_TASKS to PermissionInfo(Manifest.permission.GET_TASKS, R.string.core_permission_get_tasks),
                    Manifest.permission.BLUETOOTH to PermissionInfo(Manifest.permission.BLUETOOTH, R.string.core_permission_bluetooth),
                    Manifest.permission.BLUETOOTH_ADMIN to PermissionInfo(Manifest.permission.BLUETOOTH_ADMIN, R.string.core_permission_bluetooth_admin))
        }
    }
}
