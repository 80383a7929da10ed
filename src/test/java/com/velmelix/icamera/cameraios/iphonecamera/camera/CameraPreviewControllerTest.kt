/*
 * Robolectric tests that drive CameraPreviewController through ShadowCamera and check what reaches
 * its listener, the camera parameters and MediaStore. setUp registers a back camera at orientation
 * 90, with a 320x240 preview, zoom ratios and flash modes, plus a front camera. It sets up a plain
 * FragmentActivity and creates the controller from CameraPreviewFactory on a TextureView, tied to
 * that activity's lifecycle. The listener turns each callback into a string in events, keeps saved
 * URIs and the last QR result, and the tests compare those sequences. feed hands synthetic NV21
 * frames to the open camera's preview callback, and photo takes a picture and returns the URI the
 * listener received. Native graphics mode makes JPEG encoding and decoding real, so pixels and
 * file sizes can be compared.
 */
package com.velmelix.icamera.cameraios.iphonecamera.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.TextureView
import androidx.fragment.app.FragmentActivity
import camera.CameraPreviewController
import camera.CameraPreviewFactory
import camera.CameraPreviewListener
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import models.PhotoFilter
import models.QrResult
import models.QrType
import models.ResolutionOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPreviewControllerTest {
    /**
     * Order matters here, since tests compare exact sequences; callbacks that no test checks
     * record nothing.
     */
    private val events = mutableListOf<String>()
    private val saved = mutableListOf<Uri>()
    private var qr: QrResult? = null
    private val listener = object : CameraPreviewListener {
        override fun onSwipeLeft() { events += "swipeLeft" }
        override fun onSwipeRight() { events += "swipeRight" }
        override fun onCameraReady() { events += "ready" }
        override fun onChangeCamera(frontCamera: Boolean) { events += "change:$frontCamera" }
        override fun onCameraStateChanged(state: Int) {}
        override fun onQrCodeLost() { events += "qrLost" }
        override fun onQrCodeDetected(result: QrResult) { events += "qr"; qr = result }
        override fun setFlashAvailable(available: Boolean) { events += "flash:$available" }
        override fun onImageCaptureFinished() { events += "finished" }
        override fun onVideoRecordingStarted() { events += "recStarted" }
        override fun showCaptureFlash() { events += "captureFlash" }
        override fun onImageCaptured(bitmap: Bitmap) { events += "captured" }
        override fun onMediaSaved(uri: Uri) { events += "saved"; saved += uri }
        override fun adjustPreviewView(requiresMargin: Boolean) {}
        override fun setHasFrontAndBackCamera(hasFrontAndBack: Boolean) { events += "both:$hasFrontAndBack" }
        override fun onInitPhotoMode() { events += "photoMode" }
        override fun onInitVideoMode() { events += "videoMode" }
        override fun onVideoDurationChanged(durationNanos: Long) { events += "duration" }
        override fun onVideoRecordingStopped() { events += "recStopped" }
        override fun onFocusCamera(x: Float, y: Float, tapToFocus: Boolean) {}
        override fun displaySelectedResolution(resolutionOption: ResolutionOption) {}
        override fun showResolutionOptions(
            selectedResolution: ResolutionOption, resolutions: List<ResolutionOption>,
            isPhotoCapture: Boolean, isFrontCamera: Boolean, onSelect: (Int, Boolean) -> Unit
        ) {}
    }
    /**
     * The host is only built here; setUp runs setup() after the camera parameters are in place.
     */
    private val host = Robolectric.buildActivity(FragmentActivity::class.java)
    private lateinit var activity: FragmentActivity
    private lateinit var controller: CameraPreviewController

    @Before
    fun setUp() {
        // Clearing first means exactly these two cameras exist, at ids 0 and 1.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // The tests rely on these parameters being the ones the controller reads when it later
        // opens camera 0. The zoom ratios map indices 0 to 3 onto 1.0x, 1.1x, 1.5x and 2.0x.
        Camera.open(0).parameters.apply {
            set("preview-size-values", "320x240")
            set("zoom-supported", "true")
            set("max-zoom", "3")
            set("zoom-ratios", "100,110,150,200")
            set("flash-mode-values", "off,on,auto,torch")
        }
        Camera.open(1).parameters.set("preview-size-values", "320x240")
        activity = host.setup().get()
        val view = TextureView(activity).also { activity.setContentView(it) }
        controller = CameraPreviewFactory(activity)
            .create(view, listener, Any(), null, false, true, activity.lifecycle, activity) as CameraPreviewController
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun params() = controller.engine.camera!!.parameters

    /** An NV21 frame: [y] everywhere, chroma [u]/[v], and dark modules where [dark] says. */
    private fun feed(y: Int = 128, u: Int = 128, v: Int = 128, dark: ((Int, Int) -> Boolean)? = null) {
        // 320 * 240 * 3 / 2 = 115200 bytes: the first 76800 are luma. The rest is interleaved
        // chroma with V at even positions and U at odd ones, which lines up because 76800 is even.
        val frame = ByteArray(320 * 240 * 3 / 2) { if (it < 320 * 240) y.toByte() else if (it % 2 == 0) v.toByte() else u.toByte() }
        // The pattern overwrites only luma, with 0 for dark and 255 for light, and leaves chroma
        // at its neutral value.
        if (dark != null) for (j in 0 until 240) for (i in 0 until 320) frame[j * 320 + i] = if (dark(i, j)) 0 else 255.toByte()
        shadowOf(controller.engine.camera!!).invokePreviewCallback(frame)
    }

    private fun jpeg(uri: Uri): ByteArray = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    private fun photo(): Uri {
        controller.takePicture()
        // One looper pass must be enough for the capture to be saved and reported.
        idle()
        return saved.last()
    }

    @Test
    fun opensWithLifecycleAndReportsOnlyAfterCreate() {
        // Nothing is reported while still in the constructor; the four events arrive only once the
        // main looper runs. flash:true comes from the back camera's flash modes.
        assertTrue(events.isEmpty())
        idle()
        assertEquals(listOf("photoMode", "both:true", "flash:true", "ready"), events)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        val camera = controller.engine.camera!!
        assertTrue(shadowOf(camera).isPreviewing)
        // Stopping the host must release the camera. Starting it again must give a camera that is
        // previewing, read anew from the engine.
        host.pause().stop()
        assertTrue(shadowOf(camera).isReleased)
        host.start()
        assertTrue(shadowOf(controller.engine.camera!!).isPreviewing)
    }

    @Test
    fun photoIsJpegInMediaStoreAtQualitySetting() {
        val prefs = activity.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
        // A busy pattern (roughly 5 of every 11 pixels dark) makes JPEG size depend visibly on
        // quality.
        feed(dark = { i, j -> (i * 7 + j * 3) % 11 < 5 })
        val best = photo()
        // The quality is read at capture time, so the second photo at 50 must come out smaller
        // than the first.
        prefs.edit().putInt("photo_quality", 50).commit()
        val low = photo()
        assertEquals(listOf("captureFlash", "saved", "finished"), events.takeLast(3))
        val row = activity.contentResolver.query(low, arrayOf(MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING), null, null, null)!!
        // IS_PENDING 0 means the entry was finished, not left half-written.
        row.use { assertTrue(it.moveToFirst()); assertEquals("image/jpeg", it.getString(0)); assertEquals(0, it.getInt(1)) }
        val picture = BitmapFactory.decodeByteArray(jpeg(low), 0, jpeg(low).size)
        assertEquals(240, picture.width) // turned upright by the sensor's 90 degrees
        assertEquals(320, picture.height)
        assertTrue(jpeg(low).size < jpeg(best).size)
    }

    @Test
    fun chosenFilterIsInThePhoto() {
        // A high V with mid luma gives a reddish frame, so the plain photo has red well above
        // green. MONO must bring the two within 8.
        feed(y = 120, v = 220)
        val plain = BitmapFactory.decodeByteArray(jpeg(photo()), 0, jpeg(saved.last()).size).getPixel(100, 100)
        controller.setFilter(PhotoFilter.MONO)
        val mono = BitmapFactory.decodeByteArray(jpeg(photo()), 0, jpeg(saved.last()).size).getPixel(100, 100)
        assertTrue(android.graphics.Color.red(plain) - android.graphics.Color.green(plain) > 60)
        assertTrue(Math.abs(android.graphics.Color.red(mono) - android.graphics.Color.green(mono)) < 8)
    }

    @Test
    fun flashAndZoomFollowAndLensSwitches() {
        // Flash indices follow the listed order off, on, auto, torch: 3 is torch and 2 is auto.
        controller.setFlashMode(3)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().flashMode)
        controller.setFlashMode(2)
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, params().flashMode)
        // 2f matches ratio 200 at index 3, and 1.1f matches 110 at index 1.
        controller.setZoom(2f)
        assertEquals(3, params().zoom)
        controller.setZoom(1.1f)
        assertEquals(1, params().zoom)
        val back = controller.engine.camera!!
        // Switching must release the back camera, open id 1, report change:true and resume the
        // preview after the looper runs.
        controller.toggleFrontBackCamera()
        idle()
        assertTrue(shadowOf(back).isReleased)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(events.contains("change:true"))
        assertTrue(shadowOf(controller.engine.camera!!).isPreviewing)
    }

    @Test
    fun qrCodeIsDetectedThenLost() {
        val matrix = QRCodeWriter().encode("https://example.com/a", BarcodeFormat.QR_CODE, 200, 200)
        controller.setQrScanEnabled(true)
        // The 200x200 code is drawn at x 60 to 259 and y 20 to 219, inside the 320x240 frame.
        feed(dark = { i, j -> i in 60 until 260 && j in 20 until 220 && matrix[i - 60, j - 20] })
        idle()
        assertEquals("https://example.com/a", qr?.text)
        assertEquals(QrType.URL, qr?.type)
        assertNotNull(qr?.bounds)
        // The clock advances 300 ms before a plain grey frame with no code, which must end with
        // qrLost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        feed()
        idle()
        assertEquals("qrLost", events.last())
    }

    @Test
    fun videoRecordingEndsInMediaStore() {
        controller.switchToVideo()
        controller.toggleRecording()
        // After 1.1 s of recording, exactly two duration updates are expected before stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        controller.toggleRecording()
        idle()
        // The filter keeps only video events, so other callbacks cannot break the order check.
        assertEquals(listOf("videoMode", "recStarted", "duration", "duration", "recStopped", "saved"), events.filter { it in setOf("videoMode", "recStarted", "duration", "recStopped", "saved") })
        activity.contentResolver.query(saved.last(), arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("video/mp4", it.getString(0))
        }
        // The saved URI must belong to the external video collection.
        assertTrue(saved.last().toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
    }
}
