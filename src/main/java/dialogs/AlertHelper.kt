package dialogs

import android.app.Activity
import android.app.AlertDialog

/** A confirm dialog, shown on construction: OK runs confirmCallback, Cancel only closes it. */
class AlertHelper(activity: Activity, message: String, confirmCallback: () -> Unit) {
    init {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> confirmCallback() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
