package camera.app.core.base.common.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.ViewGroup
import camera.app.core.base.common.interfaces.CameraView
import com.velmelix.icamera.cameraios.iphonecamera.CameraActivity
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.camera.CameraEngine
import d.i.a.l.toast

/**
 * The camera screen's camera: drives [CameraEngine] with the preview on [textureView], lies over
 * the preview to take focus taps, and reports to [activity]. Photos are saved on the calling
 * (main) thread; [release] may come from another thread.
 */
@SuppressLint("ViewConstructor")
class CameraTextureView(
    private val activity: CameraActivity,
    private val textureView: TextureView,
    private var isPhotoMode: Boolean,
) : ViewGroup(activity), CameraView, CameraEngine.Callback {
    private val engine = CameraEngine(activity, this)
    private val prefs = activity.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
    private val lock = Any()
    private var front = false
    private var isImageCaptureIntent = false
    private var targetUri: Uri? = null

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        engine.setVideoMode(!isPhotoMode)
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
                engine.setPreviewTexture(surface)

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                engine.setPreviewTexture(null)
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        if (textureView.isAvailable) engine.setPreviewTexture(textureView.surfaceTexture)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            engine.focusAt(event.x, event.y, width, height)
            activity.drawFocusCircle(event.x, event.y)
        }
        return true
    }

    override fun onOpened(front: Boolean, flashAvailable: Boolean) = activity.setFlashVisible(flashAvailable)

    /** Opens the camera, when closed, with the saved flash mode. */
    override fun startPreview() {
        synchronized(lock) {
            if (engine.isOpen || !engine.open(front)) return
        }
        if (engine.flashMode == 0) setFlashlightState(prefs.getInt("flash_mode", 0))
    }

    override fun release() {
        synchronized(lock) {
            stopRecording()
            engine.close()
        }
    }

    /** Saves the latest preview frame as the photo. */
    override fun takePicture() {
        val uri = engine.captureBitmap()?.let { engine.savePhoto(it, targetUri) }
        activity.updateCaptureButtons(false)
        if (uri == null) activity.toast(R.string.photo_not_saved) else activity.onMediaSaved(pathOf(uri))
    }

    private fun pathOf(uri: Uri): String = try {
        activity.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        null
    } ?: uri.toString()

    override fun toggleRecording() {
        if (engine.isRecording) {
            stopRecording()
        } else if (engine.startRecording(null)) {
            activity.updateRecordingState(true)
        } else {
            activity.toast(R.string.video_not_saved)
        }
    }

    override fun stopRecording() {
        if (!engine.isRecording) return
        val uri = engine.stopRecording()
        activity.updateRecordingState(false)
        activity.runOnUiThread { if (uri == null) activity.toast(R.string.video_not_saved) else activity.onVideoSaved(uri) }
    }

    override fun initVideoMode() {
        isPhotoMode = false
        engine.setVideoMode(true)
    }

    override fun switchToPhotoMode() {
        stopRecording()
        isPhotoMode = true
        engine.setVideoMode(false)
    }

    /** 0 off, 1 on, 2 auto, 3 continuous light. */
    override fun setFlashlightState(state: Int) {
        engine.setFlashMode(state)
        activity.setFlashIcons(state)
    }

    /** Flash off, or on: the flash for photos, the light for video. */
    override fun toggleFlashlight() = setFlashlightState(if (engine.flashMode != 0) 0 else if (isPhotoMode) 1 else 3)

    override fun toggleFrontBackCamera() {
        synchronized(lock) {
            if (engine.isRecording || !engine.open(!front)) return
            front = engine.isFront
        }
    }

    /** The next photo (or video) size of this camera, largest first. */
    override fun changeResolution() {
        val video = !isPhotoMode
        val sizes = engine.sizes(video).takeIf { it.isNotEmpty() } ?: return
        val next = sizes[(sizes.indexOf(engine.currentSize()) + 1) % sizes.size]
        engine.selectSize(video, next.width, next.height)
        activity.toast("${next.width} x ${next.height}")
    }

    /** Locked zoom holds the preview at 2x; unlocked is no zoom. */
    override fun setZoomLocked(locked: Boolean) = engine.setZoom(if (locked) 2f else 1f)

    override fun setIsImageCaptureIntent(isImageCaptureIntent: Boolean) {
        this.isImageCaptureIntent = isImageCaptureIntent
    }

    override fun setTargetUri(uri: Uri) {
        targetUri = uri
    }

    override fun isCameraOpen() = engine.isOpen

    override fun getCameraState() = engine.state
}
