package interfaces

import models.PhotoFilter

/**
 * The camera controller of the camera screen, as CameraFragment drives it. Its results come back
 * through camera.CameraPreviewListener, always on the main thread.
 */
interface CameraPreview {
    fun isInPhotoMode(): Boolean

    /** Reconfigures for photos, then reports onInitPhotoMode(). */
    fun switchToPhoto()

    /** Reconfigures for video, then reports onInitVideoMode(). */
    fun switchToVideo()

    /** A still from the latest preview frame: showCaptureFlash, onMediaSaved (or onImageCaptured), onImageCaptureFinished. */
    fun takePicture()

    fun toggleRecording()

    fun toggleFrontBackCamera()

    /** 0 off, 1 on, 2 auto, 3 continuous light. */
    fun setFlashMode(mode: Int)

    /** Zoom ratio, 1f = no zoom. */
    fun setZoom(zoom: Float)

    /** Exposure from -1f (darkest the camera allows) through 0f (neutral) to 1f (brightest). */
    fun setExposure(value: Float)

    fun setFilter(filter: PhotoFilter)

    fun resetFilter()

    fun setQrScanEnabled(enabled: Boolean)

    fun showChangeResolution()
}
