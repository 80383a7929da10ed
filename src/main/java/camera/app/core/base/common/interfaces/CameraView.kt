package camera.app.core.base.common.interfaces

/** The camera preview the camera screen drives. */
interface CameraView {
    fun startPreview()
    fun release()
    fun takePicture()
    fun toggleRecording()
    fun stopRecording()
    fun initVideoMode()
    fun switchToPhotoMode()
    fun setFlashlightState(state: Int)
    fun toggleFlashlight()
    fun toggleFrontBackCamera()
    fun switchCamera()
    fun setZoomLocked(locked: Boolean)
    fun setIsImageCaptureIntent(isImageCaptureIntent: Boolean)
    fun setTargetUri(uri: android.net.Uri)
    fun isCameraOpen(): Boolean

    /** [STATE_TAKING_PICTURE] while a photo is being taken. */
    fun getCameraState(): Int

    companion object {
        const val STATE_IDLE = 0
        const val STATE_PREVIEW = 1
        const val STATE_TAKING_PICTURE = 2
    }
}
