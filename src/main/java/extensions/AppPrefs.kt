package extensions

import android.content.Context
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import helpers.PrefsHelper

/** The video screen's view of the app's settings: the same values PrefsHelper holds. */
class AppPrefs private constructor(private val prefs: PrefsHelper) {
    fun isAdEnabled() = prefs.isAdsLoaded()

    fun isAdReady() = prefs.shouldShowInterstitial()

    fun isPremium() = prefs.isPremium()

    fun getOpenCount() = prefs.openCount()

    companion object {
        fun get(context: Context) = AppPrefs(PrefsHelper.get(context))

        /** The camera screen's saved photos still in MediaStore. */
        fun getImages(context: Context): List<ImageLocal> = PrefsHelper.getAllImages(context, true)
    }
}
