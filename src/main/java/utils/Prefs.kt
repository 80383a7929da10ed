package utils

import android.content.Context
import theme.ThemeType

/** The settings screen's settings, on the app's one preference file. */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)

    private fun flag(key: String, default: Boolean = false) = prefs.getBoolean(key, default)

    private fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getSettingOpenCount() = prefs.getInt("setting_open_count", 0)

    fun setSettingOpenCount(count: Int) = prefs.edit().putInt("setting_open_count", count).apply()

    /** Free means not premium: the one "is_premium" setting, which a purchase sets. */
    fun isFreeVersion() = !flag("is_premium")

    fun setFreeVersion(free: Boolean) = set("is_premium", !free)

    fun isBackAdEnabled() = flag("back_ad_enabled", true)

    fun isFeatureUnlocked() = flag("feature_unlocked")

    fun setFeatureUnlocked(unlocked: Boolean) = set("feature_unlocked", unlocked)

    fun getUnlockTime() = prefs.getLong("unlock_time", 0L)

    fun setUnlockTime(time: Long) = prefs.edit().putLong("unlock_time", time).apply()

    fun isFirstOptionEnabled() = flag("first_option_enabled")

    fun setFirstOptionEnabled(enabled: Boolean) = set("first_option_enabled", enabled)

    fun isSecondOptionEnabled() = flag("second_option_enabled")

    fun setSecondOptionEnabled(enabled: Boolean) = set("second_option_enabled", enabled)

    fun isThirdOptionEnabled() = flag("third_option_enabled")

    fun setThirdOptionEnabled(enabled: Boolean) = set("third_option_enabled", enabled)

    fun isExtraOptionAvailable() = flag("extra_option_available")

    fun isExtraOptionEnabled() = flag("extra_option_enabled")

    fun setExtraOptionEnabled(enabled: Boolean) = set("extra_option_enabled", enabled)

    fun isLocationEnabled() = flag("location_enabled")

    fun setLocationEnabled(enabled: Boolean) = set("location_enabled", enabled)

    /** The JPEG quality in percent (100..50) the camera screens save photos at. */
    fun getSelectedPercent() = prefs.getInt("photo_quality", 100)

    fun setSelectedPercent(percent: Int) = prefs.edit().putInt("photo_quality", percent).apply()

    fun getThemeType() = ThemeType.entries.firstOrNull { it.name == prefs.getString("theme_type", null) } ?: ThemeType.entries[0]

    fun setThemeType(theme: ThemeType) = prefs.edit().putString("theme_type", theme.name).apply()

    fun isRated() = flag("rated")
}
