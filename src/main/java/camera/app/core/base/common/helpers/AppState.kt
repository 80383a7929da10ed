package camera.app.core.base.common.helpers

import com.velmelix.icamera.cameraios.iphonecamera.R

/**
 * Run-time state of the activity screens. The gallery's AppState
 * (com.velmelix.icamera.cameraios.iphonecamera.helpers) reads the video mode and this run's
 * photos from here.
 */
object AppState {
    private var adFreeShareData = false
    private var unityInterstitialReady = false
    private var appBackground = true
    private var videoMode = false

    private var lastSavedPath: String? = null

    /** Paths of the photos saved in this run, oldest first. */
    val savedPaths: MutableList<String> = ArrayList()

    /** Media URIs shown as the last-media thumbnail. */
    val captured: MutableSet<String> = LinkedHashSet()

    /** The thumbnail shown while there is no photo. */
    var defaultPreview: Any = R.drawable.ic_default2

    /** The user has paid to remove ads. */
    fun hasAdFreeShareData() = adFreeShareData
    fun setAdFreeShareData(paid: Boolean) {
        adFreeShareData = paid
    }

    fun setUnityInterstitialReady(ready: Boolean) {
        unityInterstitialReady = ready
    }

    /** An interstitial can be shown: one is loaded and the app is in front. */
    fun canShowInterAppOpen() = unityInterstitialReady && !appBackground

    fun setAppBackground(background: Boolean) {
        appBackground = background
    }

    fun canShowMedia() = !appBackground

    fun setLastSavedPath(path: String) {
        lastSavedPath = path
    }

    fun isVideoMode() = videoMode
    fun setVideoMode(video: Boolean) {
        videoMode = video
    }

    fun isTestMode() = false
}
