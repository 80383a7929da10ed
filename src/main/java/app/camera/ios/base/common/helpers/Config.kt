package app.camera.ios.base.common.helpers

import android.content.Context

/** The settings the activity screens show and change, in the app's one preferences file. */
open class Config(context: Context) {
    private val prefs = context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)

    /** Shutter sound. */
    var soundEnabled: Boolean
        get() = prefs.getBoolean("sound_enabled", true)
        set(value) = prefs.edit().putBoolean("sound_enabled", value).apply()

    /** The volume keys take pictures. */
    var volumeEnabled: Boolean
        get() = prefs.getBoolean("volume_shutter", false)
        set(value) = prefs.edit().putBoolean("volume_shutter", value).apply()

    /** Ads show: true until "remove ads" is bought. */
    val isAdsEnabled: Boolean get() = prefs.getBoolean("ads_enabled", true)

    fun getShowAds() = isAdsEnabled

    fun setAdsEnabled(enabled: Boolean) = prefs.edit().putBoolean("ads_enabled", enabled).apply()

    var rated: Boolean
        get() = prefs.getBoolean("rated", false)
        set(value) = prefs.edit().putBoolean("rated", value).apply()

    /** JPEG quality of photos, in percent. */
    var photoQuality: Int
        get() = prefs.getInt("photo_quality", 100)
        set(value) = prefs.edit().putInt("photo_quality", value).apply()
}
