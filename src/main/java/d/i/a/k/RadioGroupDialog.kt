package d.i.a.k

import android.app.Activity
import android.app.AlertDialog

/**
 * A single-choice list dialog, shown at once: the items' titles, the one whose id is [checkedId]
 * selected. A pick passes that item's value to [callback] and closes the dialog, or with
 * [showOkButton] waits for OK. A title when [titleId] isn't 0; [onCancel] runs when it's cancelled.
 */
class RadioGroupDialog(
    activity: Activity,
    items: ArrayList<d.i.a.o.RadioItem>,
    checkedId: Int,
    titleId: Int,
    showOkButton: Boolean,
    onCancel: (() -> Unit)?,
    callback: (Any) -> Unit
) {
    private var picked = items.indexOfFirst { it.id == checkedId }

    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .apply { if (titleId != 0) setTitle(titleId) }
        .setSingleChoiceItems(items.map { it.title }.toTypedArray(), picked) { dialog, which ->
            picked = which
            if (!showOkButton) {
                dialog.dismiss()
                callback(items[which].value)
            }
        }
        .apply { if (showOkButton) setPositiveButton(android.R.string.ok) { _, _ -> if (picked >= 0) callback(items[picked].value) } }
        .setOnCancelListener { onCancel?.invoke() }
        .show()
}
