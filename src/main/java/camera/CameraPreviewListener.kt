/*
 * Declares the calls that CameraPreviewController makes to its screen. They cover camera readiness
 * and side, mode changes, capture and recording progress, QR detection, focus feedback and
 * resolution choice.
 */
package camera

import android.graphics.Bitmap
import android.net.Uri
import models.QrResult
import models.ResolutionOption

/** What the camera controller reports to its screen; every call comes on the main thread. */
interface CameraPreviewListener {
    fun onSwipeLeft()
    fun onSwipeRight()
    fun onCameraReady()
    fun onChangeCamera(frontCamera: Boolean)
    fun onCameraStateChanged(state: Int)
    fun onQrCodeLost()
    fun onQrCodeDetected(result: QrResult)
    fun setFlashAvailable(available: Boolean)
    fun onImageCaptureFinished()
    fun onVideoRecordingStarted()
    fun showCaptureFlash()
    fun onImageCaptured(bitmap: Bitmap)
    fun onMediaSaved(uri: Uri)
    fun adjustPreviewView(requiresMargin: Boolean)
    fun setHasFrontAndBackCamera(hasFrontAndBack: Boolean)
    fun onInitPhotoMode()
    fun onInitVideoMode()
    /**
     * The value is in nanoseconds: 0 when recording starts, then about once a second while it
     * lasts.
     */
    fun onVideoDurationChanged(durationNanos: Long)
    fun onVideoRecordingStopped()
    fun onFocusCamera(x: Float, y: Float, tapToFocus: Boolean)
    fun displaySelectedResolution(resolutionOption: ResolutionOption)
    /**
     * onSelect takes an index into resolutions; the controller ignores its Boolean argument and
     * ignores any index outside the list.
     */
    fun showResolutionOptions(
        selectedResolution: ResolutionOption,
        resolutions: List<ResolutionOption>,
        isPhotoCapture: Boolean,
        isFrontCamera: Boolean,
        onSelect: (Int, Boolean) -> Unit
    )
}
