/*
 * Wraps an optional AlertDialog as a no-argument function that dismisses it, doing nothing if it
 * is null.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.app.AlertDialog

class DialogDismissAction(private val dialog: AlertDialog?) : () -> Unit {
    private fun dismissDialog() {
        dialog?.dismiss()
    }

    override fun invoke() {
        dismissDialog()
    }
}
