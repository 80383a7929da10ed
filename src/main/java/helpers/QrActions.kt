/*
 * Turns a scanned QR result into user actions. showActions builds a popup whose item ids route the
 * click: 0 opens, 1 copies, and any other id shares the text through a chooser. Open appears only
 * when target derives a URI. openResult copies the text instead when there is no target or no app
 * handles it.
 */
package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import com.velmelix.icamera.cameraios.iphonecamera.R
import models.QrResult
import models.QrType

/** What can be done with a scanned QR code: open it (where it has a target), copy or share its text. */
object QrActions {

    fun showActions(activity: Activity, result: QrResult, anchor: View) {
        val menu = PopupMenu(activity, anchor)
        if (target(result) != null) menu.menu.add(0, 0, 0, R.string.qr_open)
        menu.menu.add(0, 1, 1, R.string.qr_copy)
        menu.menu.add(0, 2, 2, R.string.qr_share)
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                0 -> openResult(activity, result)
                1 -> copy(activity, result.text)
                else -> activity.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, result.text), null))
            }
            true
        }
        menu.show()
    }

    /** Opens what the code points at; text without a target is copied instead. */
    fun openResult(activity: Activity, result: QrResult) {
        // copy returns Unit, so this single return both copies the text and ends the call.
        val uri = target(result) ?: return copy(activity, result.text)
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            copy(activity, result.text)
        }
    }

    private fun target(result: QrResult): Uri? {
        val text = result.text.trim()
        return when (result.type) {
            QrType.URL -> Uri.parse(if (text.contains("://")) text else "http://$text")
            // These are parsed as written, so they open only if some app handles the text as a
            // URI; otherwise the catch in openResult copies it.
            QrType.EMAIL, QrType.PHONE, QrType.SMS, QrType.GEO -> Uri.parse(text)
            else -> null
        }
    }

    private fun copy(activity: Activity, text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("QR", text))
        Toast.makeText(activity, R.string.qr_copied, Toast.LENGTH_SHORT).show()
    }
}
