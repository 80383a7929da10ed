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
    fun changeResolution()
    fun setZoomLocked(locked: Boolean)
    fun setIsImageCaptureIntent(isImageCaptureIntent: Boolean)
    fun setTargetUri(uri: android.net.Uri)
    fun isCameraOpen(): Boolean

    /** 0 closed, 1 preview, 2 while a photo is being taken, 3 recording. */
    fun getCameraState(): Int
}
