package common.camera.app.base.core.util

import android.app.Activity
import app.camera.ios.base.common.helpers.RateDialogs

/** Asks the user for a rating. */
class RateHelper {
    fun showRateDialog(activity: Activity) = RateDialogs.showRateDialog(activity, "")
}

/** Whether the user was asked to rate the app, in this run. */
object RatePrefs {
    @Volatile
    private var prompted = false

    fun setPrompted(value: Boolean) {
        prompted = value
    }
}
