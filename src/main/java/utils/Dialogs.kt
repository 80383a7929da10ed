package utils

import android.app.AlertDialog
import android.content.Context
import com.velmelix.icamera.cameraios.iphonecamera.R

object Dialogs {
    /** Offers a rewarded ad that unlocks the photo quality setting; Watch runs [onWatch]. */
    fun showWatchAdDialog(ctx: Context, onWatch: () -> Unit) {
        AlertDialog.Builder(ctx)
            .setTitle(R.string.settings_watch_ad_title)
            .setMessage(R.string.settings_watch_ad_text)
            .setPositiveButton(R.string.settings_watch_ad) { _, _ -> onWatch() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
