package app.camera.ios.base.common.helpers

import android.app.Activity
import android.app.AlertDialog
import com.velmelix.icamera.cameraios.iphonecamera.R

object RateDialogs {
    /**
     * Asks the user to rate the app, under [title] (the default title when empty). Rating opens
     * the app's store page and counts as rated.
     */
    @JvmStatic
    fun showRateDialog(activity: Activity, title: String) {
        AlertDialog.Builder(activity)
            .setTitle(title.ifEmpty { activity.getString(R.string.rate_title) })
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                activity.config.rated = true
                activity.openStore("details?id=${activity.packageName}", "details?id=${activity.packageName}")
            }
            .setNegativeButton(R.string.rate_later, null)
            .show()
    }
}
