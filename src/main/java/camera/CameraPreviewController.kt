/*
 * Drives CameraEngine for the camera screen and turns engine callbacks and touch gestures into
 * CameraPreviewListener calls, each posted to a main-thread handler. A lifecycle observer opens
 * the camera on start, ends any recording and closes the camera on stop, and releases everything
 * on destroy. The TextureView's surface is handed to the engine whenever it exists. Taps focus and
 * horizontal flings switch mode; capture, recording, camera flip, filters and resolution choice
 * arrive through the CameraPreview methods. photoMode and front are the controller's own state.
 */
package camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.velmelix.icamera.cameraios.iphonecamera.camera.CameraEngine
import interfaces.CameraPreview
import models.PhotoFilter
import models.QrResult
import models.QrType
import models.ResolutionOption

/**
 * The camera screen's controller on [CameraEngine]: the camera is open while [lifecycle] is
 * started, and every listener call is posted to the main thread (none runs inside the
 * constructor).
 */
class CameraPreviewController(
    context: Context,
    private val view: TextureView,
    private val listener: CameraPreviewListener,
    private val output: Uri?,
    private val isCaptureIntent: Boolean,
    initPhotoMode: Boolean,
    private val lifecycle: Lifecycle
) : CameraPreview, CameraEngine.Callback {

    /**
     * Posting through one main-looper handler keeps listener calls in the order they were posted,
     * and lets release drop every pending call at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    val engine = CameraEngine(context, this)
    private var photoMode = initPhotoMode
    /**
     * The side to open next: set by toggleFrontBackCamera and read by open.
     */
    private var front = false

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> open()
            Lifecycle.Event.ON_STOP -> {
                // Recording is stopped through toggleRecording so that the ticker is removed and
                // the listener hears of the stop before the camera closes.
                if (engine.isRecording) toggleRecording()
                engine.close()
            }
            Lifecycle.Event.ON_DESTROY -> release()
            else -> {}
        }
    }

    /**
     * Reports recordingNanos once a second and reposts itself; it stops the first time the engine
     * is no longer recording.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!engine.isRecording) return
            listener.onVideoDurationChanged(engine.recordingNanos())
            handler.postDelayed(this, 1000L)
        }
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector keep following the gesture; without it, taps
        // and flings would not be seen.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            engine.focusAt(e.x, e.y, view.width, view.height)
            post { onFocusCamera(e.x, e.y, true) }
            return true
        }

        // As the screen's own mode fling: at least 100 px, more across than down; leftwards is "left".
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // The start event can be null; the gesture is then consumed without any action.
            e1 ?: return true
            val dx = e1.x - e2.x
            // Example: a fling from x=400 to x=250 with 40 px of vertical travel gives dx=150,
            // which is at least 100 and more than 40, so onSwipeLeft is posted.
            if (Math.abs(dx) >= 100f && Math.abs(dx) > Math.abs(e1.y - e2.y)) {
                post { if (dx > 0) onSwipeLeft() else onSwipeRight() }
            }
            return true
        }
    })

    init {
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = engine.setPreviewTexture(surface)
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                engine.setPreviewTexture(null)
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // The listener only reports surfaces created later, so a surface that already exists is
        // handed over here.
        if (view.isAvailable) engine.setPreviewTexture(view.surfaceTexture)
        view.setOnTouchListener { _, event -> gestures.onTouchEvent(event) }
        // switchMode only posts, so the listener hears the initial mode after the constructor
        // returns.
        switchMode(photoMode)
        // If the lifecycle is already started, the registry replays ON_START to the new observer
        // at once, so open runs here.
        lifecycle.addObserver(observer)
    }

    private fun post(call: CameraPreviewListener.() -> Unit) {
        handler.post { listener.call() }
    }

    private fun open() {
        // When the camera fails to open, the screen is only told that there is no front and back
        // pair.
        if (!engine.open(front)) {
            post { setHasFrontAndBackCamera(false) }
        }
    }

    /** Stops following the lifecycle and closes the camera. */
    fun release() {
        lifecycle.removeObserver(observer)
        // Clears pending listener calls and the ticker, so nothing reaches the screen after
        // release.
        handler.removeCallbacksAndMessages(null)
        engine.close()
    }

    override fun onOpened(front: Boolean, flashAvailable: Boolean) {
        // Example: a 1920x1080 frame gives 1.78, so no margin; 1440x1080 gives 1.33, so a margin.
        // A zero height is treated as 1.
        val requiresMargin = engine.frameWidth.toFloat() / engine.frameHeight.coerceAtLeast(1) < 1.5f
        // Engine values are read on the callback's thread and only the results are posted.
        val hasFrontAndBack = engine.hasFrontAndBack()
        post {
            setHasFrontAndBackCamera(hasFrontAndBack)
            setFlashAvailable(flashAvailable)
            adjustPreviewView(requiresMargin)
            onCameraReady()
        }
    }

    override fun onStateChanged(state: Int) = post { onCameraStateChanged(state) }

    override fun onQrDetected(text: String, type: QrType, bounds: RectF?) {
        // Bounds are mapped to view pixels before posting, while the engine's frame values still
        // match them.
        val result = QrResult(text, type, bounds?.let { toView(it) })
        post { onQrCodeDetected(result) }
    }

    override fun onQrLost() = post { onQrCodeLost() }

    /** Frame pixels to view pixels: mirrored (front), turned as the preview is, stretched to the view. */
    private fun toView(rect: RectF): RectF {
        val frame = RectF(0f, 0f, engine.frameWidth.toFloat(), engine.frameHeight.toFloat())
        val matrix = Matrix()
        // The front image is mirrored about the frame centre before rotating.
        if (engine.isFront) matrix.postScale(-1f, 1f, frame.centerX(), frame.centerY())
        matrix.postRotate(engine.displayOrientation.toFloat())
        // Rotation about the origin pushes the frame into negative coordinates: 1920x1080 turned
        // 90 degrees maps to (-1080, 0, 0, 1920). The translate below moves it back to (0, 0), and
        // the scale fits its 1080x1920 size to the view.
        matrix.mapRect(frame)
        matrix.postTranslate(-frame.left, -frame.top)
        matrix.postScale(view.width / frame.width(), view.height / frame.height())
        return RectF(rect).also { matrix.mapRect(it) }
    }

    override fun isInPhotoMode() = photoMode

    override fun switchToPhoto() = switchMode(true)

    override fun switchToVideo() = switchMode(false)

    private fun switchMode(photo: Boolean) {
        photoMode = photo
        // The engine takes the opposite flag: video on means photo off.
        engine.setVideoMode(!photo)
        post { if (photo) onInitPhotoMode() else onInitVideoMode() }
    }

    override fun takePicture() {
        // The capture may be null; the flash and the finished call are posted either way.
        val bitmap = engine.captureBitmap()
        post { showCaptureFlash() }
        if (bitmap != null) {
            if (isCaptureIntent && output == null) {
                // The capture contract's "data" extra is a small picture.
                val scale = 320f / maxOf(bitmap.width, bitmap.height)
                val small = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
                post { onImageCaptured(small) }
            } else {
                // onMediaSaved is posted only when savePhoto returns a uri.
                engine.savePhoto(bitmap, output)?.let { uri -> post { onMediaSaved(uri) } }
            }
        }
        // Posted last in every case, so the screen hears of the capture result before being told
        // the capture has finished.
        post { onImageCaptureFinished() }
    }

    override fun toggleRecording() {
        if (engine.isRecording) {
            // The ticker is removed first so that no tick follows the stop.
            handler.removeCallbacks(ticker)
            val uri = engine.stopRecording()
            post { onVideoRecordingStopped() }
            uri?.let { post { onMediaSaved(it) } }
        } else if (engine.startRecording(output)) {
            post {
                onVideoRecordingStarted()
                onVideoDurationChanged(0L)
            }
            // Zero is reported at once; the first real tick comes a second later.
            handler.postDelayed(ticker, 1000L)
        }
    }

    override fun toggleFrontBackCamera() {
        // The new side comes from the engine's current side. The camera reopens now only when the
        // lifecycle is started; otherwise the next ON_START opens it.
        front = !engine.isFront
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) open()
        val nowFront = engine.isFront
        post { onChangeCamera(nowFront) }
    }

    override fun setFlashMode(mode: Int) = engine.setFlashMode(mode)

    override fun setZoom(zoom: Float) = engine.setZoom(zoom)

    override fun setExposure(value: Float) = engine.setExposure(value)

    override fun setFilter(filter: PhotoFilter) {
        engine.filter = filter
        // The engine gets the filter, and the view shows it through a colour-matrix layer paint; a
        // filter with no matrix clears the paint.
        view.setLayerPaint(filter.colorMatrix()?.let { Paint().apply { colorFilter = ColorMatrixColorFilter(it) } })
    }

    override fun resetFilter() = setFilter(PhotoFilter.NONE)

    override fun setQrScanEnabled(enabled: Boolean) {
        engine.qrScanEnabled = enabled
    }

    override fun showChangeResolution() {
        val video = !photoMode
        val sizes = engine.sizes(video).map { ResolutionOption(it.width, it.height) }
        // With no sizes, no options are shown.
        if (sizes.isEmpty()) return
        val isFront = engine.isFront
        val current = engine.currentSize()?.let { ResolutionOption(it.width, it.height) } ?: sizes[0]
        // The current size is preselected if the list contains it; otherwise the first size is.
        val selected = sizes.firstOrNull { it == current } ?: sizes[0]
        post {
            // !video is passed as isPhotoCapture. The callback runs on whatever thread the screen
            // calls it from, outside the handler. It ignores an out-of-range index and the Boolean
            // argument.
            showResolutionOptions(selected, sizes, !video, isFront) { index, _ ->
                sizes.getOrNull(index)?.let {
                    engine.selectSize(video, it.width, it.height)
                    listener.displaySelectedResolution(it)
                }
            }
        }
    }
}
