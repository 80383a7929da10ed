package common.camera.app.base.core.util

import android.content.Context
import app.camera.ios.base.common.helpers.Config

/** The exit screen's view of the saved settings (the app's one preferences file). */
class AppSettings private constructor(context: Context) : Config(context) {
    /**
     * True while the pro version is still to be had, i.e. while ads show: the exit screen then
     * shows the banner and the upgrade text, and the rate row leads to the purchase in settings.
     */
    val isPro: Boolean get() = isAdsEnabled

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = AppSettings(context)
    }
}
