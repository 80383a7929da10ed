package utils

import helpers.GalleryState

/** The image screen's ad state, and what the camera screen told it (helpers.GalleryState). */
object AdManager {
    private var sheetEnabled = true

    /** An ad click took the user out of the app (the app-wide common.AdState flag); onResume clears it. */
    fun setAdClicked(value: Boolean) {
        common.AdState.isAdBlocked = value
    }

    /** Opened from the camera's photo mode: the photo and saved-photo grids and their tabs work. */
    fun isShowPhotos() = GalleryState.isShowPhotos()

    /** Off for premium users, after 3 opens or with interstitials off: no fallback sheet, back pops one screen. */
    fun setSheetEnabled(value: Boolean) {
        sheetEnabled = value
    }

    fun isEnabled() = sheetEnabled

    fun shouldShowSheet() = sheetEnabled

    fun setGalleryOpened(value: Boolean) = GalleryState.setGalleryOpened(value)
}
