/*
 * Runs CameraActivity through its real lifecycle with Robolectric. Permissions are granted through
 * the shadow application, cameras are faked with ShadowCamera, and state is shared with the app
 * through the "camera_prefs" preferences and AppState's lists. Helpers build and remember an
 * ActivityController, answer runtime permission requests the way the platform's dialog would,
 * reach the open Camera by reflection, and feed it a preview frame. Each test then taps views or
 * sends keys and sensor events, advances the main looper by set times, and checks views,
 * preferences, MediaStore rows and started activities.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import camera.app.core.base.common.helpers.AppState
import kotlinx.android.synthetic.main.activity_camera.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This must be the preferences file the app reads, because tests change keys such as
     * flash_mode, volume_shutter and ads_enabled in it.
     */
    private val prefs = app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE)
    /**
     * READ_MEDIA_IMAGES is the permission granted and expected as the storage grant.
     */
    private val storage = Manifest.permission.READ_MEDIA_IMAGES
    /**
     * The literal is larger than Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps the low
     * 32 bits, which gives the negative ARGB int that currentTextColor returns.
     */
    private val yellow = 0xfffad551.toInt()

    @Before
    fun setUp() {
        // Leaves exactly one back camera, id 0, for each test. The lens test adds a front camera
        // as id 1.
        ShadowCamera.clearCameraInfo()
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK)
        // A value of 1 keeps the first-run notice closed. The first-run test writes 0 to show it.
        prefs.edit().putInt("first_run_state", 1).commit()
        // AppState's lists are held outside any activity, so they are emptied here to keep counts
        // per test.
        AppState.savedPaths.clear()
        AppState.captured.clear()
    }

    /**
     * Facing is the only field the tests vary. Every camera reports an orientation of 90.
     */
    private fun addCamera(id: Int, facing: Int) =
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 90 })

    /**
     * Moves the main looper clock forward by ms and runs every task due by then. With 0, only
     * tasks that are already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * By default all three permissions are granted. Passing an empty array grants none, so the
     * activity must request each one at runtime.
     */
    private fun start(
        intent: Intent? = null,
        vararg granted: String = arrayOf(Manifest.permission.CAMERA, storage, Manifest.permission.RECORD_AUDIO),
    ): CameraActivity {
        // Grants are applied before setup(), because setup() runs create, start and resume, which
        // check permissions.
        if (granted.isNotEmpty()) shadowOf(app).grantPermissions(*granted)
        return controller(intent).setup().get().also { idle() }
    }

    /**
     * Only the most recently built controller is kept; answer() pauses and resumes it, so it must
     * belong to the activity being answered.
     */
    private var lastController: ActivityController<CameraActivity>? = null
    private fun controller(intent: Intent? = null) =
        Robolectric.buildActivity(CameraActivity::class.java, intent).also { lastController = it }

    /** The host's permission dialog: pauses the screen, answers the pending request, resumes. */
    private fun answer(activity: CameraActivity, grant: Boolean): String {
        // requestPermissions is recorded as a started-for-result intent carrying the permission
        // names under NAMES.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // single() fails the test unless the request asks for exactly one permission.
        val permission = request.getStringArrayExtra(NAMES)!!.single()
        // The dialog covers the screen, so the activity is paused first. The grant goes in before
        // the result so that checkSelfPermission agrees with it.
        lastController!!.pause()
        if (grant) shadowOf(app).grantPermissions(permission)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(NAMES, arrayOf(permission)).putExtra(RESULTS, intArrayOf(result))
        // Delivers the reply so that it reaches the activity's permission result callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
        lastController!!.resume()
        idle()
        // Returning the permission lets a test assert the order of requests.
        return permission
    }

    /** The open camera, as the engine behind the screen's camera view holds it. */
    private fun CameraActivity.camera(): Camera {
        // Child 0 of view_holder is the camera view. Its private "engine" field, and that object's
        // "camera" field, are read by name, so renaming either field breaks this helper.
        val view = view_holder.getChildAt(0)
        val engine = view.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(view)
        return engine.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(engine) as Camera
    }

    private fun CameraActivity.feedFrame() =
        shadowOf(camera()).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2) { 100 })

    private fun tap(view: View) {
        view.performClick()
        // The 600 ms idle lets work that the click posts, up to that delay, finish before
        // assertions run.
        idle(600)
    }

    private fun key(activity: CameraActivity, code: Int) {
        // A down and then an up event, as a physical key press sends them.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    private fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    /**
     * The resource id the drawable was inflated from, compared against R.drawable values.
     */
    private fun iconOf(view: ImageView) = shadowOf(view.drawable).createdFromResId

    // --- start ---------------------------------------------------------------------------------

    @Test
    fun startAsksCameraThenStorageThenOpensTheCamera() {
        // No grants, so the camera permission is requested first and storage only after camera is
        // granted. Two children in view_holder means the camera view was added.
        val activity = start(granted = arrayOf())
        assertEquals(Manifest.permission.CAMERA, answer(activity, true))
        assertEquals(storage, answer(activity, true))
        assertEquals(2, activity.view_holder.childCount)
        assertTrue(shadowOf(activity.camera()).isPreviewing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun refusedCameraOrStorageShowsItsMessageAndFinishes() {
        // Denying camera gives its toast and finishes. With camera already granted, the only
        // request is storage, and denying it finishes with the storage message.
        val first = start(granted = arrayOf())
        answer(first, false)
        assertEquals(app.getString(R.string.no_camera_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(first.isFinishing)

        val second = start(granted = arrayOf(Manifest.permission.CAMERA))
        answer(second, false)
        assertEquals(app.getString(R.string.no_storage_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(second.isFinishing)
    }

    @Test
    fun firstRunNoticeShowsOnceAndOkClosesIt() {
        // A value of 0 shows the notice. After OK, a second start shows no new dialog, so
        // getLatestDialog is still the first one.
        prefs.edit().putInt("first_run_state", 0).commit()
        start()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        tap(dialog.findViewById<View>(R.id.btnOk))
        assertFalse(dialog.isShowing)

        start()
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun unpaidBillingChangesNoAdSetting() {
        // ads_enabled starts false. After the billing check has had 100 ms, it is still false and
        // no ad-free share data exists.
        prefs.edit().putBoolean("ads_enabled", false).commit()
        start()
        idle(100)
        assertFalse(prefs.getBoolean("ads_enabled", true))
        assertFalse(AppState.hasAdFreeShareData())
    }

    // --- photos --------------------------------------------------------------------------------

    @Test
    fun shutterSavesTheFedFrameAndShowsItAsLastMedia() {
        val activity = start()
        // The frame is fed before the shutter so that there is a preview image to save. One photo
        // gives one MediaStore row, one saved path and one captured content URI.
        activity.feedFrame()
        tap(activity.btnTakePhoto)
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        assertEquals(1, AppState.savedPaths.size)
        assertTrue(AppState.captured.single().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        assertTrue(activity.btnTakePhoto.isClickable)
    }

    @Test
    fun cameraKeyTakesAPhotoAndVolumeKeysOnlyWithTheSetting() {
        val activity = start()
        activity.feedFrame()
        // The camera key always shoots. Volume keys shoot only once volume_shutter is true, and
        // the setting is read at key time, so changing it after start takes effect.
        key(activity, KeyEvent.KEYCODE_CAMERA)
        assertEquals(1, AppState.savedPaths.size)
        key(activity, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(1, AppState.savedPaths.size)

        prefs.edit().putBoolean("volume_shutter", true).commit()
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN)
        assertEquals(2, AppState.savedPaths.size)
    }

    @Test
    fun imageCaptureIntentWritesToItsOutputAndReturnsOk() {
        // The caller's output URI is made first. The activity must write the JPEG bytes into it,
        // set RESULT_OK and finish.
        val output = app.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "out.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            },
        )!!
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
        val activity = start(intent)
        activity.feedFrame()
        tap(activity.btnTakePhoto)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertTrue(app.contentResolver.openInputStream(output)!!.use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun timerChoicesSetTheBadgeAndTheCountdownTakesThePhoto() {
        val activity = start()
        activity.feedFrame()
        // The timer button opens rootTimer. Choosing 10s and then 3s updates the badge and closes
        // the panel.
        tap(activity.timerOn)
        assertEquals(View.VISIBLE, activity.rootTimer.visibility)
        tap(activity.tv10s)
        assertEquals("10s", activity.tvTimeHandler.text)
        tap(activity.timerOn)
        tap(activity.tv3s)
        assertEquals(View.VISIBLE, activity.tvTimeHandler.visibility)
        assertFalse(activity.isTimerPanelVisible)

        // The click has no idle, so the first count is read at once. Each 1000 ms lowers it by
        // one: "3", "2", and after 3 s in all the photo is saved and the count hidden.
        activity.btnTakePhoto.performClick()
        assertEquals("3", activity.txt_second.text)
        idle(1000)
        assertEquals("2", activity.txt_second.text)
        assertTrue(AppState.savedPaths.isEmpty())
        repeat(2) { idle(1000) }
        assertEquals(1, AppState.savedPaths.size)
        assertEquals(View.GONE, activity.txt_second.visibility)

        // With the timer off the badge is hidden and the shutter saves at once, making 2 paths.
        tap(activity.timerOn)
        tap(activity.tvTimerOff)
        assertEquals(View.GONE, activity.tvTimeHandler.visibility)
        tap(activity.btnTakePhoto)
        assertEquals(2, AppState.savedPaths.size)
    }

    // --- camera controls -----------------------------------------------------------------------

    @Test
    fun flashTogglesIconSavedModeAndCameraFlash() {
        val activity = start()
        // One tap turns the flash on: the icon changes, flash_mode is stored as 1 and the camera
        // parameters change. toggle_flash2 is a second flash control that turns it off again.
        tap(activity.ivChangeFlash)
        assertEquals(R.drawable.flash_on, iconOf(activity.ivChangeFlash))
        assertEquals(1, prefs.getInt("flash_mode", 0))
        assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.camera().parameters.flashMode)
        tap(activity.toggle_flash2)
        assertEquals(R.drawable.flash_off, iconOf(activity.toggle_flash2))
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera().parameters.flashMode)
    }

    @Test
    fun lensSwitchIsHiddenWithOneCameraAndOpensTheFrontOne() {
        // With one camera the lens switch is hidden. After a front camera is added as id 1, a new
        // start shows the switch, and tapping it opens id 1.
        assertEquals(View.GONE, start().ivChangeCamera.visibility)

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT)
        val activity = start()
        assertEquals(View.VISIBLE, activity.ivChangeCamera.visibility)
        tap(activity.ivChangeCamera)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun zoomLabelsHighlightTheChoiceAndOnly2xZooms() {
        val activity = start()
        // Turns zoom on for the fake camera with ratios in hundredths: index 0 = 1x, 1 = 2x, 2 =
        // 5x, and max-zoom is 2.
        activity.camera().parameters = activity.camera().parameters.apply {
            set("zoom-supported", "true"); set("max-zoom", "2"); set("zoom-ratios", "100,200,500")
        }
        // The chosen label turns yellow and scales to 1.3 while the others stay at 1.0. 2x sets
        // zoom index 1; 5x is highlighted but zoom goes back to index 0.
        tap(activity.tv2x)
        assertEquals(yellow, activity.tv2x.currentTextColor)
        assertEquals(1.3f, activity.tv2x.scaleX)
        assertEquals(1.0f, activity.tv1x.scaleX)
        assertEquals(1, activity.camera().parameters.zoom)
        tap(activity.tv5)
        assertEquals(yellow, activity.tv5.currentTextColor)
        assertEquals(0, activity.camera().parameters.zoom)
    }

    @Test
    fun menuTimerPanelAndBackCloseInTurnThenExit() {
        val activity = start()
        // Back first closes whatever is open: the menu (iv turns from 180 back to 0), then the
        // timer panel, with nothing started. Only a third back starts ExitActivity and finishes.
        tap(activity.iv)
        assertTrue(activity.menuOpen)
        assertEquals(180f, activity.iv.rotation)
        activity.onBackPressed()
        idle(600)
        assertFalse(activity.menuOpen)
        assertEquals(0f, activity.iv.rotation)

        tap(activity.timerOn)
        activity.onBackPressed()
        idle(600)
        assertFalse(activity.isTimerPanelVisible)
        assertEquals(View.GONE, activity.rootTimer.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.onBackPressed()
        assertEquals(ExitActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    // --- video ---------------------------------------------------------------------------------

    @Test
    fun videoSwitchAsksForTheMicrophoneAndARefusalCanBeRetried() {
        // RECORD_AUDIO is not granted, so switching to video requests it. A refusal shows the
        // audio toast and the shutter stays in photo mode; tapping video again asks once more.
        val activity = start(granted = arrayOf(Manifest.permission.CAMERA, storage))
        tap(activity.tvVideo)
        answer(activity, false)
        assertEquals(app.getString(R.string.no_audio_permissions), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.camera_bg, iconOf(activity.btnTakePhoto))

        tap(activity.tvVideo)
        assertEquals(Manifest.permission.RECORD_AUDIO, answer(activity, true))
        assertEquals(R.drawable.video_bg, iconOf(activity.btnTakePhoto))
        assertEquals(2, activity.view_holder.childCount)
    }

    @Test
    fun recordingTicksDisablesPhotoTabAndSavesTheVideo() {
        val activity = start()
        // Switching to video stores sound_enabled as false.
        tap(activity.tvVideo)
        assertFalse(prefs.getBoolean("sound_enabled", true))
        // The first click starts recording: the playing icon shows, the photo tab is disabled and
        // the timer reads "00:00", then "00:01" after 1 s.
        activity.btnTakePhoto.performClick()
        idle()
        assertEquals(R.drawable.video_bg_playing, iconOf(activity.btnTakePhoto))
        assertFalse(activity.tvImage.isEnabled)
        assertEquals("00:00", activity.video_rec_curr_timer.text)
        idle(1000)
        assertEquals("00:01", activity.video_rec_curr_timer.text)

        // The second click stops recording. It adds one video row and re-enables the photo tab,
        // but video mode stays on until tvImage is tapped.
        activity.btnTakePhoto.performClick()
        idle()
        assertTrue(activity.tvImage.isEnabled)
        assertEquals(R.drawable.video_bg, iconOf(activity.btnTakePhoto))
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
        assertTrue(AppState.isVideoMode())

        tap(activity.tvImage)
        assertEquals(R.drawable.camera_bg, iconOf(activity.btnTakePhoto))
        assertFalse(AppState.isVideoMode())
    }

    // --- other screens -------------------------------------------------------------------------

    @Test
    fun galleryAndSettingsOpenAtOnceOrAfterTheTimedAdWait() {
        val activity = start()
        // The thumbnail opens ImageActivity at once.
        tap(activity.last_photo_video_preview)
        assertEquals(ImageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // With ads_timed, settings shows a wait dialog first. SettingActivity starts within 400 ms
        // and the dialog is gone by 1900 ms.
        prefs.edit().putBoolean("ads_timed", true).commit()
        activity.ivSetting.performClick()
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait.isShowing)
        idle(400)
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        idle(1500)
        assertFalse(wait.isShowing)
    }

    @Test
    fun galleryAndSettingsOpenWhenTheUnityAdFailsToShow() {
        val activity = start()
        // For each button, the ready flag is set before the click so the activity tries to show
        // the interstitial. That show fails in the test host, and the target screen must still
        // start within 500 ms.
        for ((button, screen) in listOf(activity.ivSetting to SettingActivity::class, activity.last_photo_video_preview to ImageActivity::class)) {
            AppState.setUnityInterstitialReady(true) // as a loaded Unity ad sets it
            button.performClick()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            idle(500)
            assertEquals(screen.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        }
    }

    @Test
    fun failedAudienceNetworkLoadOnWifiFallsBackToUnityWhoseFailedLoadLeavesNoAdToWaitFor() {
        // A connected Wi-Fi network is registered before the activity is created, so the ad code
        // sees Wi-Fi.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI") // the name a device gives it
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, storage)
        // The flag is set between create() and the rest of the lifecycle. The click is asserted
        // with no idle, so SettingActivity must start inside performClick, with no ad left to wait
        // for.
        val controller = controller().create()
        AppState.setUnityInterstitialReady(true) // as a loaded Unity ad sets it
        val activity = controller.start().postCreate(null).resume().visible().get()
        idle()
        activity.ivSetting.performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }

    // --- rotation ------------------------------------------------------------------------------

    @Test
    fun orientationBucketsRotateControlsAndPickTheVideoTimeLabel() {
        // The accelerometer is added before start so that the activity can register a listener on
        // it.
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        val activity = start()
        tap(activity.tvVideo)
        fun tilt(x: Float, y: Float) {
            // x and y are gravity values in m/s², and each event is followed by 1 s of looper
            // time.
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, 0f)).setTimestamp(1).build()
            )
            idle(1000)
        }
        // x = -9.8 is the 90-degree bucket: controls rotate to -90 and the video time shows in
        // tvTime270 instead of the normal timer. x = 9.8 is 270 degrees: rotation 90 and tvTime90.
        tilt(-9.8f, 0f) // 90 degrees
        assertEquals(-90f, activity.quality2.rotation)
        assertEquals(View.VISIBLE, activity.tvTime270.visibility)
        assertEquals(View.GONE, activity.video_rec_curr_timer.visibility)
        tilt(9.8f, 0f) // 270 degrees
        assertEquals(90f, activity.ivChangeFlash.rotation)
        assertEquals(View.VISIBLE, activity.tvTime90.visibility)
        // y = 9.8 is upright: rotation returns to 0 and the normal recording timer shows again.
        tilt(0f, 9.8f) // upright
        assertEquals(0f, activity.last_photo_video_preview.rotation)
        assertEquals(View.VISIBLE, activity.video_rec_curr_timer.visibility)
    }

    private companion object {
        /**
         * The platform's extras for permission names and results in a permission request intent.
         * answer() reads the request and builds the reply with them.
         */
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
