package app.camera.ios.base.common.helpers

import android.app.Activity

/** Asks the user for a rating. */
class RateHelper {
    fun rateApp(activity: Activity) = RateDialogs.showRateDialog(activity, "")
}
