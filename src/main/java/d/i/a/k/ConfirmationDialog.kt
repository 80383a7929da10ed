package d.i.a.k

import android.app.Activity
import android.app.AlertDialog

/** A confirm dialog, shown at once: [message], and OK runs [callback]; a title when [titleId] isn't 0. */
class ConfirmationDialog @JvmOverloads constructor(
    activity: Activity,
    message: String,
    titleId: Int = 0,
    positiveId: Int = android.R.string.ok,
    negativeId: Int = android.R.string.cancel,
    callback: () -> Unit
) {
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .apply { if (titleId != 0) setTitle(titleId) }
        .setMessage(message)
        .setPositiveButton(positiveId) { _, _ -> callback() }
        .setNegativeButton(negativeId, null)
        .show()
}
