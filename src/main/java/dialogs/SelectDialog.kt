package dialogs

import android.app.Activity
import android.app.AlertDialog
import model.OptionItem

/** A single-choice list of [items] with the one whose id is [selectedId] checked; a choice hands on its value. */
class SelectDialog(activity: Activity, items: ArrayList<OptionItem>, selectedId: Int, onSelect: (Any) -> Unit) {
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setSingleChoiceItems(items.map { it.title }.toTypedArray(), items.indexOfFirst { it.id == selectedId }) { d, which ->
            d.dismiss()
            onSelect(items[which].value)
        }
        .show()
}
