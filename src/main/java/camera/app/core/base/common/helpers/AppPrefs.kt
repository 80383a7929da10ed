package camera.app.core.base.common.helpers

import android.content.Context
import android.content.SharedPreferences

/** The camera screen's saved settings, in the app's one preferences file. */
class AppPrefs private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)

    fun getOpenCount(): Int = prefs.getInt("open_count", 0)

    /** 0 until the first-run notice has been shown. */
    fun getFirstRunState(): Int = prefs.getInt("first_run_state", 0)
    fun setFirstRunState(state: Int) = prefs.edit().putInt("first_run_state", state).apply()

    fun isAdsEnabled(): Boolean = prefs.getBoolean("ads_enabled", true)
    fun setAdsEnabled(enabled: Boolean) = prefs.edit().putBoolean("ads_enabled", enabled).apply()

    /** The interstitial is loaded. */
    fun setAdReady(ready: Boolean) = prefs.edit().putBoolean("ad_ready", ready).apply()

    /** Screens open after a timed ad wait instead of the Unity interstitial. */
    fun isAdsTimed(): Boolean = prefs.getBoolean("ads_timed", false)

    fun isVolumeShutterEnabled(): Boolean = prefs.getBoolean("volume_shutter", false)

    fun setSoundEnabled(enabled: Boolean) = prefs.edit().putBoolean("sound_enabled", enabled).apply()

    fun setFlashMode(mode: Int) = prefs.edit().putInt("flash_mode", mode).apply()

    fun setBackgroundColor(color: Int) = prefs.edit().putInt("background_color", color).apply()
    fun setPrimaryColor(color: Int) = prefs.edit().putInt("primary_color", color).apply()

    companion object {
        fun get(context: Context) = AppPrefs(context)
    }
}
