/*
 * Shows a spinner in a dialog over an activity; dialog holds the last one shown and stays unset
 * until show runs.
 */
package com.velmelix.icamera.cameraios.iphonecamera.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/** A "please wait" spinner over an activity. */
class LoadingDialog {
    lateinit var dialog: Dialog

    fun show(activity: Activity) {
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            show()
        }
    }
}
