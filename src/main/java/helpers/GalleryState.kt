package helpers

/** What the camera tells the gallery screens: photos or videos, and whether the gallery is open. */
object GalleryState {
    private var showPhotos = true
    private var openedFromPhotos = true
    private var galleryOpened = false

    fun setShowPhotos(value: Boolean) {
        showPhotos = value
    }

    fun isShowPhotos() = showPhotos

    fun setOpenedFromPhotos(value: Boolean) {
        openedFromPhotos = value
    }

    fun isOpenedFromPhotos() = openedFromPhotos

    fun setGalleryOpened(value: Boolean) {
        galleryOpened = value
    }

    fun isGalleryOpened() = galleryOpened
}
