package utils

import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import models.TimerMode

val Context.config: Config get() = Config(this)

/** The camera screen's settings, on the app's one preference file. */
class Config(context: Context) {
    private val prefs = context.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)

    private fun flag(key: String, default: Boolean) = prefs.getBoolean(key, default)

    private fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    var adsEnabled: Boolean
        get() = flag("ads_enabled", true)
        set(value) = set("ads_enabled", value)

    var showInterstitialAds: Boolean
        get() = flag("show_interstitial_ads", true)
        set(value) = set("show_interstitial_ads", value)

    var qrScannerEnabled: Boolean
        get() = flag("qr_scanner_enabled", true)
        set(value) = set("qr_scanner_enabled", value)

    var qrAutoDetect: Boolean
        get() = flag("qr_auto_detect", true)
        set(value) = set("qr_auto_detect", value)

    var timerSoundEnabled: Boolean
        get() = flag("timer_sound_enabled", true)
        set(value) = set("timer_sound_enabled", value)

    var initPhotoMode: Boolean
        get() = flag("init_photo_mode", true)
        set(value) = set("init_photo_mode", value)

    var gridEnabled: Boolean
        get() = flag("grid_enabled", false)
        set(value) = set("grid_enabled", value)

    /** 0 off, 1 on, 2 auto, 3 continuous light. */
    var flashlightState: Int
        get() = prefs.getInt("flash_mode", 0)
        set(value) = prefs.edit().putInt("flash_mode", value).apply()

    var timerMode: TimerMode
        get() = TimerMode.entries.firstOrNull { it.name == prefs.getString("timer_mode", null) } ?: TimerMode.OFF
        set(value) = prefs.edit().putString("timer_mode", value.name).apply()

    /** The photos this app saved, as a Gson list of ImageLocal. */
    var savedImagesJson: String
        get() = prefs.getString("saved_images_json", null) ?: "[]"
        set(value) = prefs.edit().putString("saved_images_json", value).apply()
}

/**
 * The saved photos. With check true (the first read of a screen) the list drops photos that are
 * no longer in MediaStore.
 */
fun Context.getSavedImages(check: Boolean): MutableList<ImageLocal> {
    val images: MutableList<ImageLocal> = try {
        Gson().fromJson(config.savedImagesJson, object : TypeToken<MutableList<ImageLocal>>() {}.type)
    } catch (e: Exception) {
        null
    } ?: mutableListOf()
    if (check) images.retainAll { image ->
        try {
            contentResolver.query(Uri.parse(image.uri), arrayOf(BaseColumns._ID), null, null, null)?.use { it.count > 0 } ?: true
        } catch (e: Exception) {
            true
        }
    }
    return images
}

/** Whole seconds as m:ss (h:mm:ss from an hour), or always hh:mm:ss with withHours. */
fun formatRecordingTime(seconds: Int, withHours: Boolean): String {
    val h = seconds / 3600
    val m = seconds / 60 % 60
    val s = seconds % 60
    return if (withHours) "%02d:%02d:%02d".format(h, m, s)
    else if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
