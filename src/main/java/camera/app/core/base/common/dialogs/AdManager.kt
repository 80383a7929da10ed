package camera.app.core.base.common.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The wait dialog shown while an ad is about to appear. */
class AdManager {
    private var dialog: Dialog? = null

    /** Shows the wait dialog; the ad's callbacks close it, or it closes itself when no ad shows. */
    fun showAd(activity: Activity) {
        val shown = AlertDialog.Builder(activity)
            .setMessage(R.string.loading_ad)
            .setCancelable(false)
            .show()
        dialog = shown
        Handler(Looper.getMainLooper()).postDelayed({
            if (shown.isShowing && !activity.isDestroyed) shown.dismiss()
        }, CLOSE_AFTER_MS)
    }

    /** The last dialog shown; throws when none was. */
    fun getDialog(): Dialog = dialog!!

    private companion object {
        const val CLOSE_AFTER_MS = 1500L
    }
}
