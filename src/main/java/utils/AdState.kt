package utils

import helpers.GalleryState

/** The video screen's ad state, and what the camera screen told it (helpers.GalleryState). */
object AdState {
    private var showingAd = true
    private var viewCreated = false

    fun setAdClicked(value: Boolean) = AdManager.setAdClicked(value)

    /** Opened from the camera's photo mode: the screen starts on the photos MediaStore lists. */
    fun isOpenedFromPhotos() = GalleryState.isOpenedFromPhotos()

    fun setViewCreatedFlag(value: Boolean) {
        viewCreated = value
    }

    /** Off for premium users, after 3 opens or with interstitials off: no fallback sheet, back returns to the camera. */
    fun setShowingAd(value: Boolean) {
        showingAd = value
    }

    fun isShowingAd() = showingAd

    fun isAdLoaded() = showingAd
}
