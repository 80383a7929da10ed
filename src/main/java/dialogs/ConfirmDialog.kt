package dialogs

import android.app.Activity
import android.app.AlertDialog

/** Shows [message] with OK and Cancel at once; OK runs [confirmCallback]. */
class ConfirmDialog(activity: Activity, message: String, confirmCallback: () -> Unit) {
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> confirmCallback() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
