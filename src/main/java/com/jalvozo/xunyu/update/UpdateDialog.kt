/*
 * Shows an update prompt: the constructor inflates the layout, fills in the version title and
 * scrollable release notes, and wires the update and close views to a listener that callers
 * install afterwards with setUpdateListener. Clicks made before a listener is set do nothing. The
 * overridden dialog cancel callback is empty, so only the close view reaches the listener's
 * onCancel.
 */
package com.jalvozo.xunyu.update

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.method.ScrollingMovementMethod
import android.widget.ImageView
import android.widget.TextView
import com.jalvozo.xunyu.R

class UpdateDialog(context: Context, style: Int, version: String, updateInfo: String) :
    Dialog(context, style),
    DialogInterface.OnCancelListener {

    /**
     * Each lazy lookup resolves on first access, which happens in init after setContentView, so
     * the views exist by then.
     */
    private val updateButton: TextView by lazy { findViewById(R.id.experience) }

    private val closeButton: ImageView by lazy { findViewById(R.id.close) }

    private val versionText: TextView by lazy { findViewById(R.id.title) }

    private val infoText: TextView by lazy { findViewById(R.id.info) }

    var listener: UpdateListener? = null
        private set

    init {
        setContentView(R.layout.update_dialog)
        versionText.text = context.resources.getString(R.string.update_version_title, version)
        infoText.text = updateInfo
        infoText.movementMethod = ScrollingMovementMethod()
        updateButton.setOnClickListener { listener?.onUpdate() }
        closeButton.setOnClickListener { listener?.onCancel() }
    }

    fun setUpdateListener(listener: UpdateListener) {
        this.listener = listener
    }

    override fun onCancel(dialog: DialogInterface?) {}


    interface UpdateListener {
        fun onUpdate()
        fun onCancel()
    }
}
