/*
 * Drives the camera screen through MainActivity under Robolectric, with a back and a front shadow
 * camera, and checks its permission requests, capture, self-timer, flash, grid, zoom, filters, QR
 * overlay, resolution dialog, mode switching, recording, capture intents, back order, rotation and
 * camera key. The @Before method registers both cameras and their parameters before any activity
 * exists. Each test then calls start(), which grants permissions, builds the activity and records
 * its controller for teardown. The view helpers, the engine getter and feed() all read through the
 * latest controller, so start() must come first. feed() pushes synthetic NV21 frames into the open
 * camera's preview callback, and answer() plays the system's reply to a permission request.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import camera.CameraPreviewController
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.idle
import com.velmelix.icamera.cameraios.iphonecamera.nav
import com.velmelix.icamera.cameraios.iphonecamera.shownFragment
import com.velmelix.icamera.cameraios.iphonecamera.startMain
import models.PhotoFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import views.FocusCircleView

/** The camera screen's jobs, each run from MainActivity on a host with a back and a front camera. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraFragmentTest {
    /**
     * The application and its "camera_prefs" store are shared by every test here, which seeds
     * mode, timer and flash settings in the store before start() and reads the saved values back
     * afterwards.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Every controller built, not only the latest, so teardown also destroys the first activity in
     * tests that call start() twice.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Getters rather than stored values, so after a second start() they resolve to the new
     * activity and its fragment; the cast fails if the shown fragment is not the camera screen.
     */
    private val activity get() = controller.get()
    private val fragment get() = activity.shownFragment as CameraFragment
    /**
     * Reads the fragment's private cameraController field by reflection and returns its engine,
     * which the tests use for the open camera, frame size and active filter.
     */
    private val engine get() = (CameraFragment::class.java.getDeclaredField("cameraController")
        .apply { isAccessible = true }.get(fragment) as CameraPreviewController).engine
    /**
     * A 200x200 matrix in which true marks a dark module; feedQr paints it into a preview frame.
     */
    private val qrCode = QRCodeWriter().encode("https://example.com/a", BarcodeFormat.QR_CODE, 200, 200)

    @Before
    fun cameras() {
        // Camera id 0 faces back and id 1 faces front; the start test expects id 0 to be opened
        // first, and the lens switch expects id 1.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // The back camera offers two preview sizes, zoom up to index 3 and four flash modes. The
        // zoom ratios are in hundredths, so the 2x preset is expected to select index 3, whose
        // ratio is 200.
        Camera.open(0).parameters.apply {
            set("preview-size-values", "320x240,640x480")
            set("preview-size", "320x240")
            set("zoom-supported", "true")
            set("max-zoom", "3")
            set("zoom-ratios", "100,110,150,200")
            set("flash-mode-values", "off,on,auto,torch")
        }
        // The front camera lists only 320x240 and no zoom values, so the zoom labels after a lens
        // switch come from this smaller set.
        Camera.open(1).parameters.set("preview-size-values", "320x240")
    }

    /**
     * Grants only the permissions in granted, all four by default, before the activity is built,
     * so the fragment sees them on its first check. With no intent, startMain(grant = false) is
     * used so nothing beyond granted is held; with an intent the activity is built from it and set
     * up.
     */
    private fun start(vararg granted: String = arrayOf(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, RECORD_AUDIO), intent: Intent? = null) {
        shadowOf(app).grantPermissions(*granted)
        controller = if (intent == null) startMain(grant = false) else Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += controller
        idle()
    }

    /** EventBus outlives the test: screens left registered would take the next test's ShutterEvents. */
    @After
    fun close() = started.forEach { it.pause().stop().destroy() }

    /**
     * single() fails unless exactly one name is in the latest request, which pins down that the
     * screen asks for permissions one at a time.
     */
    private fun asked() = shadowOf(activity).lastRequestedPermission.requestedPermissions.single()

    /** Answers the open permission request as the host does: a result to the request's activity. */
    private fun answer(grant: Boolean) {
        // The permission request goes out as an activity started for result, so its intent is what
        // the reply has to be matched to.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Grants before delivering the result, so the fragment's check inside the callback already
        // sees the permission as held.
        if (grant) shadowOf(app).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) 0 else -1 }))
        idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> v(id: Int) = fragment.requireView().findViewById<View>(id) as T
    /**
     * Clicks, then passes wait to idle so that work delayed by up to that long, such as animations
     * or the ad delay, can run before the next step.
     */
    private fun tap(id: Int, wait: Long = 0) = v<View>(id).performClick().also { idle(wait) }
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * The resource id the drawable was inflated from, which tells the photo shutter icon from the
     * video one.
     */
    private fun drawableRes(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId
    /**
     * Row count of a MediaStore collection; the !! fails the test if the query returns null.
     */
    private fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** An NV21 preview frame: grey, or dark where [dark] says. */
    private fun feed(dark: (Int, Int) -> Boolean = { i, j -> (i * 7 + j * 3) % 11 < 5 }) {
        // The frame is width times height luma bytes plus half as many interleaved chroma bytes;
        // at 320x240 that is 76800 + 38400 = 115200 bytes.
        val w = engine.frameWidth
        // 128 is neutral chroma, so only the luma plane written below carries the picture.
        val frame = ByteArray(w * engine.frameHeight * 3 / 2) { 128.toByte() }
        // Each luma byte becomes 0 or 255. With the default pattern, (0,0) gives 0 < 5 and is
        // dark, while (1,0) gives 7 and is light, so the frame is textured rather than flat.
        for (j in 0 until engine.frameHeight) for (i in 0 until w) frame[j * w + i] = if (dark(i, j)) 0 else 255.toByte()
        // Delivers the frame through the open camera's preview callback; camera!! fails if no
        // camera is open.
        shadowOf(engine.camera!!).invokePreviewCallback(frame)
        idle()
    }

    /**
     * Places the QR matrix in a 200x200 square with its corner at x 60, y 20, so it spans x 60 to
     * 259 and y 20 to 219 and fits a 320x240 frame.
     */
    private fun feedQr() = feed { i, j -> i in 60 until 260 && j in 20 until 220 && qrCode[i - 60, j - 20] }

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 150 times, 20 ms apart, about 3 s in all, and runs the looper between
        // checks, because saving and thumbnail loading finish off the main thread.
        repeat(150) { if (condition()) return; Thread.sleep(20); idle() }
        assertTrue(condition())
    }

    /**
     * Goes through the dispatcher so the fragment's registered back callbacks get the press.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed().also { idle() }

    @Test
    fun startAsksCameraThenMediaThenAudioInVideoModeAndOpensTheBackCamera() {
        // Video mode at start means audio is needed too, so four requests come in, one after
        // another.
        prefs.edit().putBoolean("init_photo_mode", false).commit()
        start(granted = arrayOf())
        // Each permission is read and then granted, so the next request appears only after the
        // previous one is answered.
        val asked = (1..4).map { asked().also { answer(true) } }
        assertEquals(listOf(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, RECORD_AUDIO), asked)
        assertTrue(shadowOf(engine.camera!!).isPreviewing)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        // The shutter shows the recording icon because the screen opened in video mode.
        assertEquals(R.drawable.ic_video_rec_animated, drawableRes(R.id.shutter))
    }

    @Test
    fun refusedCameraFinishesAndOpensAppSettings_refusedAudioFallsBackToPhoto() {
        start(granted = arrayOf())
        // Refusing the camera, the first request, ends the activity and sends the user to the
        // app's details page in system settings.
        answer(false)
        assertEquals(activity.getString(R.string.no_camera_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        prefs.edit().putBoolean("init_photo_mode", false).commit()
        // The second launch grants everything but audio and starts in video mode, so audio is the
        // only permission asked.
        start(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        assertEquals(RECORD_AUDIO, asked())
        answer(false)
        assertEquals(activity.getString(R.string.no_audio_permissions), ShadowToast.getTextOfLatestToast())
        // A refused microphone switches the stored start mode to photo; the preview keeps running
        // on the granted camera.
        assertTrue(prefs.getBoolean("init_photo_mode", false))
        assertEquals(R.drawable.ic_shutter_animated, drawableRes(R.id.shutter))
        assertTrue(shadowOf(engine.camera!!).isPreviewing)
    }

    @Test
    fun shutterSavesTheFrameAsJpegThenShowsItAndListsIt() {
        start()
        feed()
        val before = count(images)
        tap(R.id.shutter)
        // The capture flash fades over 500 ms; the idle(600) further on waits past that, after
        // which its alpha is 0.
        assertEquals(500L, v<View>(R.id.captureFlashView).animate().duration)
        assertEquals(before + 1, count(images))
        // The newest image row, taken by the highest _id, is the one the shutter just wrote.
        val uri = Uri.withAppendedPath(images, app.contentResolver.query(images, arrayOf("_id"), null, null, "_id DESC")!!
            .use { it.moveToFirst(); it.getLong(0) }.toString())
        val jpeg = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        // The saved-photos list and the thumbnail are updated asynchronously, so both are polled.
        waitFor { prefs.getString("saved_images_json", "")!!.contains(uri.toString()) }
        waitFor { v<ImageView>(R.id.lastPhotoVideoPreview).drawable != null }
        idle(600)
        assertEquals(0f, v<View>(R.id.captureFlashView).alpha)
    }

    @Test
    fun selfTimerCountsDownWithBeepsAndATapCancelsIt() {
        start()
        feed()
        tap(R.id.ivMenu)
        // Menu, then timer submenu, then the 3 s option; the label shows the chosen length.
        tap(R.id.timerOn)
        tap(R.id.tvTimer3)
        assertEquals("3s", text(R.id.tvTimer))
        val before = count(images)
        tap(R.id.shutter)
        assertTrue(shown(R.id.timerText))
        assertFalse(shown(R.id.toggleCamera))
        // One digit is read per simulated second: 3, then 2, then 1. The toggle button stays
        // hidden while the countdown shows.
        assertEquals(listOf("3", "2", "1"), (0..2).map { text(R.id.timerText).also { idle(1000) } })
        idle(100)
        assertEquals(before + 1, count(images))
        // Across the whole countdown exactly two tones are recorded, a beep and then the final
        // alert, in that order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD), ShadowToneGenerator.getPlayedTones().map { it.type() })
        assertFalse(shown(R.id.timerText))

        // With timer sound off, a second shutter tap 1 s into a new countdown cancels it, and no
        // photo or further tone follows in the next 4 s.
        prefs.edit().putBoolean("timer_sound_enabled", false).commit()
        tap(R.id.shutter, 1000)
        tap(R.id.shutter)
        assertFalse(shown(R.id.timerText))
        assertTrue(shown(R.id.toggleCamera))
        idle(4000)
        assertEquals(before + 1, count(images))
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun flashCyclesFourStatesInPhotoAndTwoInVideo_menuSetsEach() {
        start()
        // Each tap advances the stored flash index and the camera's mode: 1 on, 2 auto, 3 torch,
        // then back to 0 off. The 300 ms wait lets each change reach the camera.
        val photo = (1..4).map { tap(R.id.ivChangeFlash, 300); prefs.getInt("flash_mode", -1) to engine.camera!!.parameters.flashMode }
        assertEquals(listOf(1 to "on", 2 to "auto", 3 to "torch", 0 to "off"), photo)
        tap(R.id.ivMenu)
        tap(R.id.toggleFlash2)
        // The menu sets a mode directly and closes its flash submenu.
        tap(R.id.tvFlashAuTo)
        assertEquals("auto", engine.camera!!.parameters.flashMode)
        assertFalse(shown(R.id.flashMenu))
        tap(R.id.tvVideo)
        // In video mode only two states exist: from auto the first tap gives 0 (off), the next
        // gives 3 (torch), and the camera ends in torch.
        val video = (1..2).map { tap(R.id.ivChangeFlash, 300); prefs.getInt("flash_mode", -1) }
        assertEquals(listOf(0, 3), video)
        assertEquals("torch", engine.camera!!.parameters.flashMode)
    }

    @Test
    fun gridTogglesItsLines() {
        start()
        // ivGird is the grid button; turning it on shows the lines and stores grid_enabled.
        tap(R.id.ivGird, 300)
        assertTrue(shown(R.id.gridLine1) && shown(R.id.gridLine4) && prefs.getBoolean("grid_enabled", false))
        tap(R.id.ivGird)
        assertFalse(shown(R.id.gridLine1) || shown(R.id.gridLine4))
    }

    @Test
    fun zoomPresetsSetTheCameraZoom_lensSwitchResetsIt() {
        start()
        tap(R.id.tvZoom2x)
        // The presets are indexes into the ratios set up above: 2x gives 3, 1x gives 1 and 0,5x
        // gives 0.
        assertEquals(3, engine.camera!!.parameters.zoom)
        assertEquals("2x", text(R.id.tvZoom2x))
        tap(R.id.tvZoom1x)
        assertEquals(1, engine.camera!!.parameters.zoom)
        tap(R.id.tvZoom05x)
        assertEquals(0, engine.camera!!.parameters.zoom)
        // The half-zoom label uses a comma as its decimal mark.
        assertEquals("0,5x", text(R.id.tvZoom05x))
        tap(R.id.toggleCamera)
        // The lens switch opens camera 1 and resets the labels; on the front camera the half label
        // has no x.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertEquals("1x", text(R.id.tvZoom1x))
        assertEquals("0,5", text(R.id.tvZoom05x))
    }

    @Test
    fun chosenFilterReachesTheCameraAndShowsTheIndicator() {
        start()
        tap(R.id.ivMenu)
        tap(R.id.ivFilter, 100)
        // Opening the filter panel hides the zoom row, and closing it after 500 ms brings the row
        // back.
        assertTrue(shown(R.id.layoutFilters))
        assertFalse(shown(R.id.layOutZoom))
        // Clicks the MONO row of the filter list by its index in PhotoFilter.all().
        v<RecyclerView>(R.id.rvFilters).findViewHolderForAdapterPosition(PhotoFilter.all().indexOf(PhotoFilter.MONO))!!.itemView.performClick()
        idle()
        assertEquals(PhotoFilter.MONO, engine.filter)
        assertTrue(shown(R.id.ivFilterOn))
        tap(R.id.btnCloseFilters, 500)
        assertFalse(shown(R.id.layoutFilters))
        assertTrue(shown(R.id.layOutZoom))
        tap(R.id.ivFilter)
        // Switching to video while the panel is open drops the filter to NONE and hides both the
        // indicator and the panel.
        tap(R.id.tvVideo)
        assertEquals(PhotoFilter.NONE, engine.filter)
        assertFalse(shown(R.id.ivFilterOn) || shown(R.id.layoutFilters))
        tap(R.id.tvPhoto)
        assertTrue(shown(R.id.layOutZoom))
    }

    @Test
    fun qrCodeShowsItsOverlayWithLinkAndActions_hidesLaterOrOnClose() {
        start()
        feedQr()
        // A QR frame shows the overlay and the link pill, whose text is the decoded content.
        assertTrue(shown(R.id.qrOverlay) && shown(R.id.qrLinkPill))
        assertEquals("https://example.com/a", text(R.id.tvQrLink))
        tap(R.id.btnQrActions)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // The actions button opens a popup with three entries, in this order.
        assertEquals(listOf("Open", "Copy", "Share"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        tap(R.id.qrLinkPill)
        val opened = shadowOf(activity).nextStartedActivity
        // Tapping the pill opens the link with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", opened.action to opened.dataString)
        idle(1800)
        // With no new frame the overlay hides again within 1800 ms.
        assertFalse(shown(R.id.qrOverlay))

        feedQr()
        assertTrue(shown(R.id.qrOverlay))
        // Closing the overlay dismisses it, so the next QR frame does not bring it back until the
        // screen is stopped and started again.
        tap(R.id.ivQrLinkClose, 300)
        feedQr()
        assertFalse(shown(R.id.qrOverlay))
        controller.pause().stop().start().resume()
        idle()
        feedQr()
        assertTrue(shown(R.id.qrOverlay))
    }

    @Test
    fun resolutionDialogListsTheSizesAndAppliesTheChoice() {
        start()
        tap(R.id.btnResolution)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The dialog lists the larger preview size first; item 1 is therefore 320x240.
        assertEquals(listOf("640x480", "320x240"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        shadowOf(list).performItemClick(1)
        idle()
        assertFalse(dialog.isShowing)
        // The choice is stored under the back camera's key and reopens the preview at that width.
        assertEquals("320x240", prefs.getString("back_photo_resolution", null))
        assertEquals(320, engine.frameWidth)
    }

    private fun fling(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        // Down at fromX, move at the midpoint, up at toX, each 20 ms after the last, all at y 40.
        // A fling from 50 to 400 moves through 225.
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to (fromX + toX) / 2, MotionEvent.ACTION_UP to toX)
            .forEachIndexed { n, (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 20L, action, x, 40f, 0)) }
        idle()
    }

    @Test
    fun photoAndVideoSwitchByLabelTabAndSwipe_videoAsksForAudio() {
        start(CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        tap(R.id.tvVideo)
        // Photo mode started without the microphone, so switching to video asks for it.
        assertEquals(RECORD_AUDIO, asked())
        answer(true)
        val tabs = v<TabLayout>(R.id.cameraModeTab)
        assertEquals(0, tabs.selectedTabPosition)
        // In video mode tab 0 shows the HD label, and tab 1 shows the resolution button instead.
        assertTrue(shown(R.id.tvHD) && !shown(R.id.btnResolution))
        tabs.getTabAt(1)!!.select()
        idle()
        assertTrue(!shown(R.id.tvHD) && shown(R.id.btnResolution))
        // A rightward fling selects tab 0 and a leftward one selects tab 1.
        fling(v(R.id.cameraModeTab2), 50f, 400f)
        assertEquals(0, tabs.selectedTabPosition)
        fling(v(R.id.cameraModeTab2), 400f, 50f)
        assertEquals(1, tabs.selectedTabPosition)
    }

    @Test
    fun videoRecordsWithTickingLabelsAndLockedControls() {
        start()
        tap(R.id.tvVideo)
        val videos = count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        tap(R.id.shutter)
        assertTrue(v<View>(R.id.shutter).isSelected)
        // While recording, the mode switcher is hidden and the lens toggle disabled; both stay
        // that way across a pause and resume.
        assertFalse(shown(R.id.cameraModeHolder) || v<View>(R.id.toggleCamera).isEnabled)
        controller.pause().resume()
        assertFalse(shown(R.id.cameraModeHolder) || v<View>(R.id.toggleCamera).isEnabled)
        idle(1100)
        // After 1.1 s both timers show one second, in their two formats.
        assertEquals("00:00:01", text(R.id.videoRecCurrTimer))
        assertEquals("00:01", text(R.id.videoRecTimer2))
        tap(R.id.shutter)
        // Stopping restores the controls, resets the long timer and adds one video row.
        assertTrue(shown(R.id.cameraModeHolder) && v<View>(R.id.toggleCamera).isEnabled)
        assertEquals("00:00:00", text(R.id.videoRecCurrTimer))
        assertEquals(videos + 1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
    }

    @Test
    fun imageCaptureReturnsTheBitmapOrWritesTheGivenOutput() {
        prefs.edit().putString("timer_mode", "TIMER_3").commit()
        start(intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        controller.pause().resume()
        // Opened by a capture intent, the screen hides the mode switcher.
        assertFalse(shown(R.id.cameraModeHolder))
        feed()
        // This shutter tap runs under the 3 s timer and is followed by a pause and resume. The
        // result is only checked after the timer is set to OFF and the shutter is tapped again.
        tap(R.id.shutter)
        controller.pause().resume()
        assertFalse(shown(R.id.cameraModeHolder) || shown(R.id.lastPhotoVideoPreview))
        prefs.edit().putString("timer_mode", "OFF").commit()
        tap(R.id.shutter)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Without an output uri the photo comes back as a Bitmap in the "data" extra, and the
        // activity finishes.
        assertNotNull(shadowOf(activity).resultIntent.getParcelableExtra("data", Bitmap::class.java))
        assertTrue(activity.isFinishing)

        // An existing image row is given as EXTRA_OUTPUT, and the result must name it.
        val output = app.contentResolver.insert(images, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "out.jpg") })!!
        start(intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output))
        feed()
        tap(R.id.shutter)
        assertEquals(output, shadowOf(activity).resultIntent.data)
        // 0xFF is the first byte of the JPEG marker, so the given row now holds the photo.
        assertEquals(0xFF, app.contentResolver.openInputStream(output)!!.use { it.read() })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoCaptureReturnsTheVideoUri() {
        start(intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE))
        // Records for 1.1 s, then stops; the result uri lies under the video collection.
        tap(R.id.shutter, 1100)
        tap(R.id.shutter)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.data.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesFiltersThenSubmenuThenMenuThenGoesToExit() {
        start()
        tap(R.id.ivMenu, 300)
        // The menu replaces the mode tabs while open.
        assertTrue(shown(R.id.menuView) && !shown(R.id.cameraModeTab2))
        tap(R.id.timerOn)
        // Back closes in layers: first the timer submenu with the menu still shown, then the menu
        // after its 300 ms animation.
        back()
        assertTrue(shown(R.id.menuView) && !shown(R.id.timerMenu))
        back()
        idle(300)
        assertTrue(!shown(R.id.menuView) && shown(R.id.cameraModeTab2))
        tap(R.id.ivMenu)
        tap(R.id.ivFilter)
        // Back closes the filter panel, and the next back leaves for the exit screen.
        back()
        assertFalse(shown(R.id.layoutFilters))
        back()
        assertEquals(R.id.exitFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun thumbnailOpensTheGalleryAndTheSettingsButtonTheSettings_comingBackLeavesNoSecondFocusViewOrBeeper() {
        start()
        // The beeper is taken before leaving, so after returning the test can show that this old
        // one no longer sounds.
        val beeper = fragment.getCountdownBeeper()!!
        tap(R.id.lastPhotoVideoPreview)
        // The ad overlay shows first, and navigation to the image screen follows after 700 ms.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adLoadingView).visibility)
        idle(700)
        assertEquals(R.id.imageFragment, activity.nav.currentDestination!!.id)
        activity.nav.popBackStack()
        idle()
        val root = v<ViewGroup>(R.id.cameraRoot)
        // After coming back, the root holds exactly one focus circle, not one per visit.
        assertEquals(1, (0 until root.childCount).count { root.getChildAt(it) is FocusCircleView })
        beeper.playTick()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertTrue(shadowOf(engine.camera!!).isPreviewing)
        tap(R.id.ivSetting, 700)
        assertEquals(R.id.settingFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun controlsTurnWithTheDevice() {
        val sensors = app.getSystemService(SensorManager::class.java)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        start()
        // Gravity along negative x turns the controls to -90 degrees; the 500 ms covers the
        // rotation animation.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(-9.8f, 0f, 0f)).build())
        idle(500)
        assertEquals(-90f, v<View>(R.id.shutter).rotation)
        assertEquals(-90f, v<View>(R.id.tvZoom2x).rotation)
    }

    @Test
    fun cameraKeyTakesAPicture() {
        prefs.edit().putString("timer_mode", "TIMER_3").commit()
        start(granted = arrayOf())
        // The first key press comes with no permissions and a 3 s timer; the three answers that
        // follow grant them.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        idle(3100)
        repeat(3) { answer(true) }
        prefs.edit().putString("timer_mode", "OFF").commit()
        feed()
        val before = count(images)
        // With the timer off, the camera key saves a photo at once.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA))
        idle()
        assertEquals(before + 1, count(images))
    }
}
