/*
 * Runs a camera screen: once permission 3 and then permission 2 are granted, it places a
 * CameraTextureView in view_holder. The shutter button, the camera key and, when enabled, the
 * volume keys all call startCapture, which takes a photo at once or after a 3 or 10 second
 * countdown, or toggles video recording. Public methods such as onMediaSaved, onVideoSaved and
 * updateRecordingState take results from outside this class and update the thumbnail, the returned
 * result and the recording clock. Mode and panel flags are shared by the click handlers, the keys,
 * back and the orientation listener. onCreate also checks purchases and loads an interstitial;
 * onPause releases the camera and onResume restarts its preview.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import camera.app.core.base.common.dialogs.AdManager
import camera.app.core.base.common.helpers.AppPrefs
import camera.app.core.base.common.helpers.AppState
import camera.app.core.base.common.helpers.clickWithDelay
import camera.app.core.base.common.helpers.setTextScale
import camera.app.core.base.common.implementations.CameraImpl
import camera.app.core.base.common.interfaces.CameraView
import camera.app.core.base.common.views.CameraTextureView
import camera.app.core.base.common.views.FocusView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.facebook.ads
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.velmelix.icamera.cameraios.iphonecamera.camera.CameraEngine
import d.i.a.l.applyColorFilter
import d.i.a.l.beGone
import d.i.a.l.beGoneIf
import d.i.a.l.beInvisible
import d.i.a.l.beVisible
import d.i.a.l.beVisibleIf
import d.i.a.l.getLatestMediaId
import d.i.a.l.getPermissionString
import d.i.a.l.hasPermission
import d.i.a.l.rescanPaths
import d.i.a.l.toDurationText
import d.i.a.l.toast
import d.i.a.m.ensureBackgroundThread
import kotlinx.android.synthetic.main.activity_camera.*

@SuppressLint("ClickableViewAccessibility")
class CameraActivity : AppCompatActivity(), PurchasesUpdatedListener {

    // One request code serves every permission request; onRequestPermissionsResult ignores results
    // carrying any other code.
    private val PERMISSION_REQUEST_CODE: Int = 100
    // True while a system permission dialog is pending. onPause skips its release work while this
    // is set, so the pause caused by the dialog itself doesn't release the camera or reset the
    // clock labels.
    private var permissionRequesting = false

    private lateinit var mFocusView: FocusView
    // Holds the callback of the single pending request. Each new requestPermission call replaces
    // it, so several requests must be chained inside each other's callbacks, as
    // requestCameraPermission does, rather than issued side by side.
    private var permissionCallback: ((Boolean) -> Unit)? = null

    // Toggled by the iv button and closed by onBackPressed; setMenuVisible sets it before any
    // early return, so it follows the requested state even when the menu already had that
    // visibility.
    var menuOpen = false
        private set
    // Photo countdown in milliseconds. startCapture treats 0 as immediate and 3000 as a
    // three-second countdown; any other value runs the ten-second countdown. Only the timer panel
    // writes it, through setTimerDelay, with 0, 3000 or 10000.
    private var timerDelay = 0L
    // Length of each half of the shutter flash on capture_black_screen: 100 ms up to alpha 0.8,
    // then 100 ms back to 0.
    private val takePictureDuration = 100L


    // Created in setupCameraView, so it exists only after both permissions were granted.
    // startVideoTimer posts its once-per-second ticks here, and resetTimerLabels removes them all.
    lateinit var mTimerHandler: Handler


    // When true, a saved video is handed back to the caller in onVideoSaved and the activity
    // finishes. It is also true when resetCamera stops recording; initState sets it to false.
    private var returnResult = false
    // Set on the first key-down of a shutter key and cleared by onKeyUp, so holding a key, which
    // repeats key-down events, fires startCapture only once.
    private var keyHandled = false
    // Elapsed recording seconds shown by the clock labels; zeroed by resetTimerLabels.
    private var timerSeconds = 0
    // 0, 1 or 2 as computed by the orientation listener from the sensor angle; views rotate only
    // when this value changes.
    var orientation = 0


    private var billingClient: BillingClient? = null
    // Uri of the last saved video, set by onVideoSaved; loadLastMediaPreview loads it for the
    // video thumbnail when no latest video id is found.
    var outputUri: Uri? = null
        private set

    private lateinit var mOrientationEventListener: OrientationEventListener
    private lateinit var mCameraImpl: CameraImpl
    private lateinit var mFadeHandler: Handler
    // Null until setupCameraView runs after both permissions are granted, and set back to null in
    // onDestroy, which is why calls on it go through ?.
    private var cameraView: CameraView? = null
    private var lastMediaUri: Uri? = null
    // Chooses between taking a photo and toggling recording in startCapture. switchMode changes it
    // only after permission 4 is granted.
    private var isPhotoMode = true

    var isTimerPanelVisible = false
        private set


    // Setup order matters here: window flags and requestWindowFeature come before setContentView,
    // because the framework rejects feature requests once content exists. The camera view itself
    // isn't built here but in the permission callbacks, which may run now or after a dialog.
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        ads.get(this)
        super.onCreate(savedInstanceState)
        // Lets the screen show over the lock screen, dismiss the keyguard, turn the display on and
        // run without the status bar.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        // The activity is its own purchases-updated listener; the connection result arrives later
        // on the listener below, after onCreate has moved on.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK setup result is inspected; any other code, or a disconnect, leaves
                // the stored ad flags as they were.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    try {
                        // The loop returns as soon as it meets a "removead" purchase, which turns
                        // ads off. Each other purchase seen before it turns ads on, and an empty
                        // list runs neither branch. Any exception, including a null purchase list
                        // reaching !!, is swallowed.
                        for (pur in billingClient!!.queryPurchases(BillingClient.SkuType.INAPP).purchasesList!!) {
                            if (pur.sku == "removead") {
                                AppPrefs.get(this@CameraActivity).setAdsEnabled(false)
                                AppPrefs.get(this@CameraActivity).setAdReady(false)
                                AppState.setAdFreeShareData(true)
                                return
                            }
                            AppPrefs.get(this@CameraActivity).setAdsEnabled(true)
                            AppState.setAdFreeShareData(false)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_camera)
        // initState creates mCameraImpl, which updateCameraSwitch later needs.
        initState()
        // If both permissions are already held, setupCameraView and setupClickListeners run right
        // here, before onResume; otherwise they run later from onRequestPermissionsResult.
        requestCameraPermission()

        supportActionBar?.hide()
        // Only builds the listener; onResume enables it and onPause disables it.
        initOrientationListener()
        applyThemeColors()
        Log.i("sdsadasdsadas", AppPrefs.get(this).getOpenCount().toString())

        // State 0 means the dialog hasn't been shown; showFirstRunDialog stores 1 right away, so
        // it appears once.
        if (AppPrefs.get(this).getFirstRunState() == 0) {
            showFirstRunDialog()
        }

        // Cleared before loading so the Unity ready flag reflects only loads started from this
        // activity.
        AppState.setUnityInterstitialReady(false)
        initInterstitialAd()
    }

    // Asks for permission 3 first and for permission 2 only after 3 is granted, since only one
    // callback can be pending. A denial at either step shows its own toast and finishes the
    // activity, so the camera view is never built.
    private fun requestCameraPermission() {
        requestPermission(3) { granted ->
            if (granted) {
                requestPermission(2) { storageGranted ->
                    if (storageGranted) {
                        setupCameraView()
                        setupClickListeners()
                    } else {
                        toast(R.string.no_storage_permissions)
                        finish()
                    }
                }
            } else {
                toast(R.string.no_camera_permissions)
                finish()
            }
        }
    }

    // When a dialog is needed, the callback is kept and called later from
    // onRequestPermissionsResult, and permissionRequesting stays true until then.
    fun requestPermission(permId: Int, callback: (Boolean) -> Unit) {
        // The old callback is cleared first so it can't fire for this request. When hasPermission(permId) is
        // true the callback runs at once, on this call stack, and no dialog is shown.
        permissionCallback = null
        if (hasPermission(permId)) {
            callback(true)
        } else {
            permissionRequesting = true
            permissionCallback = callback
            ActivityCompat.requestPermissions(this, arrayOf(getPermissionString(permId)), PERMISSION_REQUEST_CODE)
        }
    }

    // Each request asks for a single permission, so only the first grant result is read. An empty
    // result array leaves the callback uncalled, and the chain that depends on it goes no further.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Cleared before the callback runs, so a later onPause does its normal release work.
        permissionRequesting = false
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            permissionCallback?.invoke(grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    private fun hideSystemUi() {
        val decorView = window.decorView
        // Low profile dims the system bars; it does not hide them.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    // Resets the per-launch flags and creates the CameraImpl used to count cameras.
    private fun initState() {
        returnResult = false
        keyHandled = false
        timerSeconds = 0
        orientation = 0
        mCameraImpl = CameraImpl(applicationContext)
    }


    // Photo mode branches on timerDelay; video mode toggles recording at once, with no countdown.
    private fun startCapture() {
        if (isPhotoMode) {
            if (timerDelay == 0L) {
                // Fades out the shutter, switch and flash buttons and stops their clicks while the
                // picture is taken; a later updateCaptureButtons(false), such as in resetCamera or
                // onResume, brings them back.
                updateCaptureButtons(true)
                cameraView?.takePicture()
                // Flash effect: alpha 0 to 0.8 in 100 ms, then back to 0 in another 100 ms, about
                // 200 ms in all.
                capture_black_screen.animate().alpha(0.8f).setDuration(takePictureDuration).withEndAction {
                    capture_black_screen.animate().alpha(0f).setDuration(takePictureDuration).start()
                }.start()
            } else if (timerDelay == 3000L) {
                viewHandler?.beVisible()
                txt_second?.beVisible()
                txt_second.text = "3"
                var secondsLeft = 3
                // Counts down one second at a time, then takes the picture
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        secondsLeft--
                        if (secondsLeft > 0) {
                            txt_second.text = secondsLeft.toString()
                            // Each step posts to a new Handler on the current looper. These posts
                            // are kept in no field, so resetTimerLabels and onPause don't remove
                            // them.
                            Handler().postDelayed(this, 1000L)
                        } else {
                            viewHandler?.beGone()
                            txt_second?.beGone()
                            updateCaptureButtons(true)
                            cameraView?.takePicture()
                            capture_black_screen.animate().alpha(0.8f).setDuration(takePictureDuration).withEndAction {
                                capture_black_screen.animate().alpha(0f).setDuration(takePictureDuration).start()
                            }.start()
                        }
                    }
                }, 1000L)
            } else {
                viewHandler?.beVisible()
                txt_second?.beVisible()
                txt_second.text = "10"
                var secondsLeft = 10
                // Counts down one second at a time, then takes the picture
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        secondsLeft--
                        if (secondsLeft > 0) {
                            txt_second.text = secondsLeft.toString()
                            Handler().postDelayed(this, 1000L)
                        } else {
                            viewHandler?.beGone()
                            txt_second?.beGone()
                            updateCaptureButtons(true)
                            cameraView?.takePicture()
                            capture_black_screen.animate().alpha(0.8f).setDuration(takePictureDuration).withEndAction {
                                capture_black_screen.animate().alpha(0f).setDuration(takePictureDuration).start()
                            }.start()
                        }
                    }
                }, 1000L)
            }
        } else {
            cameraView?.toggleRecording()
        }
    }

    // Puts the main clock and both rotated clocks back to zero and hides them, then removes every
    // pending tick from mTimerHandler, which ends the startVideoTimer loop.
    fun resetTimerLabels() {
        video_rec_curr_timer.text = 0.toDurationText()
        video_rec_curr_timer.beGone()
        tvTime90.text = 0.toDurationText()
        tvTime90.beGone()
        tvTime270.text = 0.toDurationText()
        tvTime270.beGone()
        timerSeconds = 0
        mTimerHandler.removeCallbacksAndMessages(null)
    }

    // Reapplies the whole mode UI after switchMode. Any exception is swallowed, and the steps
    // after the failing one are skipped.
    private fun resetCamera() {
        try {
            if (returnResult) {
                cameraView?.stopRecording()
            }
            // Flash state 0 is the off state, matching setFlashIcons, which also shows the off
            // icons for 0.
            cameraView?.setFlashlightState(0)
            resetTimerLabels()
            updateCameraSwitch()
            updatePhotoOrVideoUi()
            updateCaptureButtons(false)
        } catch (exception: Exception) {
        }
    }

    fun updateCameraSwitch() {
        // A null camera count is taken as 1, so the switch button is gone whenever the count is 1
        // or less and visible otherwise.
        ivChangeCamera?.beGoneIf((mCameraImpl.numberOfCameras() ?: 1) <= 1)
    }

    // Runs once, after both permissions are granted. The focus view is added after the camera
    // view, so it draws above it, and applyTargetUri needs cameraView to exist already.
    private fun setupCameraView() {
        cameraView = CameraTextureView(this, camera_texture_view, isPhotoMode)
        view_holder.addView(cameraView as ViewGroup)
        applyTargetUri()
        cameraView?.setIsImageCaptureIntent(isImageCaptureIntent())
        updateLastMedia(true)
        mFocusView = FocusView(applicationContext)
        view_holder.addView(mFocusView)
        mFocusView.setStrokeColor(Color.parseColor("#F3C230"))
        mTimerHandler = Handler()
        mFadeHandler = Handler()
        // The 1x label starts enlarged 1.2 times; the zoom buttons later use 1.3 for the selected
        // label and 1.0 for the others.
        setTextScale(tv1x, 1.2f)
    }

    // Only for capture intents: an EXTRA_OUTPUT holding a Uri becomes the camera view's target. A
    // missing extra, or one of another type, sets no target.
    private fun applyTargetUri() {
        if (isImageCaptureIntent()) {
            val output = intent.extras?.get(MediaStore.EXTRA_OUTPUT)
            if (output is Uri) cameraView?.setTargetUri(output)
        }
    }

    // Both the plain and the secure capture actions count; a null intent or action gives false.
    fun isImageCaptureIntent(): Boolean {
        return (intent?.action == MediaStore.ACTION_IMAGE_CAPTURE
                || intent?.action == MediaStore.ACTION_IMAGE_CAPTURE_SECURE)
    }

    // Stores the mode before updating the icons. Only 0 shows the off icon; any other value shows
    // the on icon on both flash buttons.
    fun setFlashIcons(next: Int) {
        AppPrefs.get(this).setFlashMode(next)
        when (next) {
            0 -> {
                ivChangeFlash.setImageResource(R.drawable.flash_off)
                toggle_flash2.setImageResource(R.drawable.flash_off)
            }
            else -> {
                ivChangeFlash.setImageResource(R.drawable.flash_on)
                toggle_flash2.setImageResource(R.drawable.flash_on)
            }
        }
    }

    // Stores the uri, then refreshes the thumbnail from the newest video. When returnResult is
    // set, the caller gets the uri with read permission granted and the activity finishes.
    fun onVideoSaved(uri: Uri) {
        outputUri = uri
        updateLastMedia(false)
        if (returnResult) {
            val resultIntent = Intent()
            resultIntent.data = uri
            resultIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    // The rescan callback reloads the image thumbnail and sends a refresh broadcast to one fixed
    // package. The lines after it run at once, without waiting for the rescan.
    fun onMediaSaved(path: String) {
        rescanPaths(listOf(path)) {
            updateLastMedia(true)
            Intent("com.simplemobiletools.REFRESH_MEDIA").apply {
                putExtra("refresh_path", path)
                setPackage("com.simplemobiletools.gallery")
                sendBroadcast(this)
            }
        }
        Log.i("dsdasdasdasdsa", "$path ne")
        AppState.setLastSavedPath(path)
        // Blank or empty paths are kept out of savedPaths, though setLastSavedPath above still
        // receives them.
        if (path.isNotEmpty() && !path.isBlank()) {
            AppState.savedPaths.add(path)
        }
        // For a capture intent the caller gets RESULT_OK with no data intent, and the activity
        // closes.
        if (isImageCaptureIntent()) {
            Log.i("dsdasdasdasdsa", "vao")
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // Hiding also resets the icon to off and switches the flashlight off; showing does not change
    // the icon.
    fun setFlashVisible(visible: Boolean) {
        if (visible) ivChangeFlash.beVisible() else {
            ivChangeFlash.beGone()
            ivChangeFlash.setImageResource(R.drawable.flash_off)
            cameraView?.setFlashlightState(0)
        }
    }

    // Called once, after both permissions are granted. Several buttons share a handler, and each
    // one calls clickWithDelay with its own delay.
    private fun setupClickListeners() {
        ivChangeCamera?.clickWithDelay(500L) {
            onChangeCameraClick()
        }
        btnTakePhoto?.clickWithDelay(500L) { startCapture() }
        last_photo_video_preview?.clickWithDelay(500L) { openGallery() }
        tvImage?.clickWithDelay(500L) {
            // switchMode runs only when the tapped tab differs from isPhotoTab, so tapping the
            // current tab does nothing.
            if (!isPhotoTabSelected()) {
                switchMode(true)
            }
        }
        tvVideo?.clickWithDelay(500L) {
            if (isPhotoTabSelected()) {
                switchMode(false)
            }
        }
        ivChangeFlash?.clickWithDelay(100L) { onFlashClick() }

        toggle_flash2?.clickWithDelay(100L) { onFlashClick() }
        quality?.clickWithDelay(200L) { cameraView?.changeResolution() }
        quality2?.clickWithDelay(200L) { cameraView?.changeResolution() }
        quality3?.clickWithDelay(200L) { cameraView?.changeResolution() }

        // An open timer panel is closed first and the menu left alone. Otherwise the menu is
        // toggled, and the button is turned 180 degrees and tinted yellow while the menu is open,
        // the same state onBackPressed undoes.
        iv?.clickWithDelay(200L) {
            if (isTimerPanelVisible) {
                setTimerPanelVisible(false)

                return@clickWithDelay
            }

            setMenuVisible(!menuOpen)

            if (menuOpen) {
                iv.rotation = 180f
                iv.applyColorFilter(Color.parseColor("#fad551"))
            } else {
                iv.rotation = 0f
                iv.applyColorFilter(Color.WHITE)
            }
        }


        tvTimeHandler?.clickWithDelay(500L) {
            setTimerPanelVisible(true)
        }

        ivTimer?.clickWithDelay(500L) {
            setTimerPanelVisible(false)
        }

        ivSetting?.clickWithDelay(500L) {
            openSettings()
        }
        ivSetting3?.clickWithDelay(500L) {
            openSettings()
        }
        // Of the three zoom buttons, only tv2x locks zoom; tv1x and tv5 unlock it. The selected
        // label turns yellow and grows to 1.3 times while the others return to white and 1.0.
        tv1x?.clickWithDelay(500L) {
            tv1x?.setTextColor(Color.parseColor("#fad551"))
            tv5?.setTextColor(Color.WHITE)
            tv2x?.setTextColor(Color.WHITE)
            tv1x?.let { setTextScale(it, 1.3f) }
            tv2x?.let { setTextScale(it, 1.0f) }
            tv5?.let { setTextScale(it, 1.0f) }
            cameraView?.setZoomLocked(false)
        }
        tv5?.clickWithDelay(500L) {
            tv1x?.setTextColor(Color.WHITE)
            tv5?.setTextColor(Color.parseColor("#fad551"))
            tv2x?.setTextColor(Color.WHITE)
            cameraView?.setZoomLocked(false)
            tv1x?.let { setTextScale(it, 1.0f) }
            tv2x?.let { setTextScale(it, 1.0f) }
            tv5?.let { setTextScale(it, 1.3f) }
        }
        tv2x?.clickWithDelay(500L) {
            tv1x?.setTextColor(Color.WHITE)
            tv5?.setTextColor(Color.WHITE)
            tv2x?.setTextColor(Color.parseColor("#fad551"))
            cameraView?.setZoomLocked(true)
            tv1x?.let { setTextScale(it, 1.0f) }
            tv2x?.let { setTextScale(it, 1.3f) }
            tv5?.let { setTextScale(it, 1.0f) }
        }
        timerOn?.clickWithDelay(500L) {
            setTimerPanelVisible(true)
        }
    }

    fun setTorchState(on: Boolean) {

    }

    // isCameraReady returns true, so the toggle always runs; any exception it throws is swallowed.
    private fun onChangeCameraClick() {
        if (isCameraReady()) {
            try {
                cameraView!!.toggleFrontBackCamera()
            } catch (e: Exception) {
            }
        }
    }

    private fun onFlashClick() {
        if (isCameraReady()) {
            try {
                cameraView?.toggleFlashlight()
            } catch (e: Exception) {
            }
        }
    }


    fun setCameraControlsEnabled(enabled: Boolean) {}


    override fun onPurchasesUpdated(p0: BillingResult, list: MutableList<Purchase>?) {
    }

    // The first-run state is stored as 1 before the dialog is shown. The dialog can't be
    // cancelled, so only btnOk closes it, and its transparent window background leaves just the
    // inflated layout visible.
    private fun showFirstRunDialog() {
        AppPrefs.get(this).setFirstRunState(1)
        val dv = LayoutInflater.from(this).inflate(R.layout.dialog_first, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dv)
            .setCancelable(false)
            .create()
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dv.findViewById<TextView?>(R.id.btnOk)?.clickWithDelay(500L) {
            dialog.dismiss()
        }

        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    // Used by openGallery and openSettings to show an ad; its dialog is dismissed when an
    // interstitial starts showing.
    val adManager = AdManager()

    fun setTimerDelay(delay: Long) {
        timerDelay = delay
    }

    private fun isCameraReady(): Boolean {
        return true
    }

    // mFocusView is lateinit and assigned in setupCameraView, so this must not be called before
    // the camera view is set up.
    fun drawFocusCircle(x: Float, y: Float) {
        mFocusView.drawFocusCircle(x, y)
    }

    // Writes the same two fixed colors into the prefs on every onCreate, replacing any stored
    // values.
    private fun applyThemeColors() {
        AppPrefs.get(this).setBackgroundColor(Color.parseColor("#1c1c1e"))
        AppPrefs.get(this).setPrimaryColor(Color.parseColor("#fad551"))
    }


    // Maps the sensor angle to a range: 75 to 134 gives 2, 225 to 289 gives 1, and every other
    // value, including the unknown angle reported when the device lies flat, gives 0. Example: 100
    // gives 2 and a rotation of -90, 260 gives 1 and 90, 180 gives 0 and 0.
    private fun initOrientationListener() {
        mOrientationEventListener = object : OrientationEventListener(
            this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(angle: Int) {
                // Sensor callbacks keep coming until the listener is disabled, so after
                // destruction it disables itself and ignores the reading.
                if (isDestroyed) {
                    mOrientationEventListener.disable()
                    return
                }
                val nextOri: Int = if (angle in 75..134) 2
                else if (angle in 225..289) 1
                else 0
                // Only in video mode: one of the three clock labels is shown per range. 75 to 134
                // shows tvTime270, 225 to 289 shows tvTime90, and any other angle shows the main
                // clock. Photo mode leaves the labels alone.
                if (angle in 75..134) {
                    if (!isPhotoMode) {

                        if (video_rec_curr_timer != null) {
                            video_rec_curr_timer?.beGone()
                        }
                        if (tvTime270 != null) {
                            tvTime270?.beVisible()
                        }
                        if (tvTime90 != null) {
                            tvTime90?.beGone()
                        }
                    }
                } else if (angle in 225..289) {
                    if (!isPhotoMode) {

                        if (video_rec_curr_timer != null) {
                            video_rec_curr_timer?.beGone()
                        }
                        if (tvTime270 != null) {
                            tvTime270?.beGone()
                        }
                        if (tvTime90 != null) {
                            tvTime90?.beVisible()
                        }
                    }
                } else {

                    if (!isPhotoMode) {

                        if (video_rec_curr_timer != null) {
                            video_rec_curr_timer?.beVisible()
                        }
                        if (tvTime270 != null) {
                            tvTime270?.beGone()
                        }
                        if (tvTime90 != null) {
                            tvTime90?.beGone()
                        }
                    }
                }
                // Rotation is animated only when the range changes. Example: moving from range 0
                // to range 1 turns the controls to 90 degrees, and back to range 0 returns them to
                // 0.
                if (nextOri != this@CameraActivity.orientation) {
                    rotateViews(
                        if (nextOri == 1) 90 else if (nextOri == 2) -90 else 0)
                    this@CameraActivity.orientation = nextOri
                }
            }
        }
    }

    // Each view animates to an absolute angle, so a repeated call with the same angle leaves it
    // where it is.
    private fun rotateViews(angle: Int) {
        for (v in arrayOf<View>(
            quality,
            ivChangeFlash,
            last_photo_video_preview,
            ivChangeCamera,
            quality2)) {
            rotateView(v, angle)
        }
    }

    private fun rotateView(view: View, angle: Int) {
        view.animate().rotation(angle.toFloat()).start()
    }


    // Runs from onResume; in video mode it also re-enters video mode on the camera view.
    private fun prepareCameraUi() {
        updateCameraSwitch()
        hideSystemUi()
        if (!isPhotoMode) enterVideoMode()
    }

    // Switches the shutter icon and the thumbnail source to video before asking the camera view to
    // enter video mode.
    private fun enterVideoMode() {
        updateCameraSwitch()
        btnTakePhoto.setImageResource(R.drawable.video_bg)
        updateLastMedia(false)
        cameraView?.initVideoMode()
    }

    // Posted with runOnUiThread, so it works when called from any thread. While recording, the
    // thumbnail, the resolution button and the photo tab are disabled and the camera switch
    // becomes invisible; stopping re-enables them, re-checks the switch and stops the clock.
    fun updateRecordingState(recording: Boolean) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (recording) {
                    val widgets = listOf(
                        last_photo_video_preview,
                        quality2,
                        tvImage)
                    widgets.forEach {
                        it?.isEnabled = false
                    }
                    btnTakePhoto.setImageResource(R.drawable.video_bg_playing)
                    // Invisible rather than gone, so the layout around the button doesn't shift
                    // during recording.
                    ivChangeCamera.beInvisible()
                    showVideoTimer()
                } else {
                    listOf(last_photo_video_preview,
                        quality2,
                        tvImage).forEach {
                        it?.isEnabled = true
                    }

                    btnTakePhoto.setImageResource(R.drawable.video_bg)

                    updateCameraSwitch()
                    resetTimerLabels()
                }
            }
        })
    }

    // Permission 4 is requested before every switch, in both directions. Sound is enabled exactly
    // when the new mode is photo, and resetCamera then applies that mode's UI.
    private fun switchMode(photo: Boolean) {
        requestPermission(4) { granted ->
            if (granted) {
                isPhotoMode = photo
                setPhotoTab(photo)
                AppPrefs.get(this).setSoundEnabled(isPhotoMode)
                resetCamera()
            } else {
                toast(R.string.no_audio_permissions)
                if (returnResult) finish()
            }
        }
    }


    // The flag is set before the early return, so it matches the request even when the panel
    // already had that visibility. The three timer options are bound again each time the panel
    // opens; each one closes the panel 300 ms after it is tapped.
    fun setTimerPanelVisible(visible: Boolean) {
        if (visible) {
            isTimerPanelVisible = true
            if (rootTimer.visibility == View.VISIBLE) return
            rootTimer.visibility = View.VISIBLE
            menu.visibility = View.INVISIBLE
            YoYo.with(Techniques.SlideInUp).duration(500L).playOn(rootTimer)
            YoYo.with(Techniques.SlideOutUp).duration(500L).playOn(menu)
            tvTimerOff?.clickWithDelay(300L) {
                tvTimerOff?.setTextColor(Color.parseColor("#fad551"))
                tv3s?.setTextColor(Color.WHITE)
                tv10s?.setTextColor(Color.WHITE)
                setTimerDelay(0L)
                tvTimeHandler?.beGone()
                // The 300 ms delay keeps the new highlight on screen before the panel slides out.
                Handler(Looper.getMainLooper()).postDelayed({ setTimerPanelVisible(false) }, 300L)
            }
            tv3s?.clickWithDelay(300L) {
                tvTimeHandler?.text = "3s"
                tvTimeHandler?.beVisible()
                setTimerDelay(3000L)
                tv3s?.setTextColor(Color.parseColor("#fad551"))
                tvTimerOff?.setTextColor(Color.WHITE)
                tv10s?.setTextColor(Color.WHITE)
                Handler(Looper.getMainLooper()).postDelayed({ setTimerPanelVisible(false) }, 300L)
            }
            tv10s?.clickWithDelay(300L) {
                tvTimeHandler?.text = "10s"
                tvTimeHandler?.beVisible()
                tv10s?.setTextColor(Color.parseColor("#fad551"))
                tv3s?.setTextColor(Color.WHITE)
                tvTimerOff?.setTextColor(Color.WHITE)
                setTimerDelay(10000L)
                Handler(Looper.getMainLooper()).postDelayed({ setTimerPanelVisible(false) }, 300L)
            }
        } else {
            isTimerPanelVisible = false
            if (rootTimer.visibility == View.GONE) return
            // The panel becomes GONE only when its 500 ms slide-out ends, and the menu becomes
            // VISIBLE only when its slide-in ends, so both stay on screen during the animation.
            YoYo.with(Techniques.SlideOutDown).duration(500L).onEnd { rootTimer?.visibility = View.GONE }
                .playOn(rootTimer)
            YoYo.with(Techniques.SlideInUp).duration(500L).onEnd { menu?.visibility = View.VISIBLE }
                .playOn(menu)
        }
    }

    // Same pattern as setTimerPanelVisible, with the menu sliding in over ll and back out again.
    fun setMenuVisible(visible: Boolean) {
        if (visible) {
            menuOpen = true
            if (menu.visibility == View.VISIBLE) return
            menu.visibility = View.VISIBLE
            ll.visibility = View.INVISIBLE
            YoYo.with(Techniques.SlideInUp).duration(500L).playOn(menu)
            YoYo.with(Techniques.SlideOutUp).duration(500L).playOn(ll)
        } else {
            menuOpen = false
            if (menu.visibility == View.GONE) return
            YoYo.with(Techniques.SlideOutDown).duration(500L).onEnd { menu?.visibility = View.GONE }
                .playOn(menu)
            YoYo.with(Techniques.SlideInUp).duration(500L).onEnd { ll?.visibility = View.VISIBLE }
                .playOn(ll)
        }
    }


    private fun updatePhotoOrVideoUi() {
        if (isPhotoMode) {
            setPhotoModeUi()
        } else {
            setVideoModeUiPreview()
        }
    }


    // Resets zoom to 1x and unlocked, shows the timer badge only when a delay is set, shows
    // photo-only controls and hides all clock labels, then loads the newest image as the
    // thumbnail.
    private fun setPhotoModeUi() {
        tv1x?.setTextColor(Color.parseColor("#fad551"))
        tv5?.setTextColor(Color.WHITE)
        tv2x?.setTextColor(Color.WHITE)
        tv1x?.let { setTextScale(it, 1.3f) }
        tv2x?.let { setTextScale(it, 1.0f) }
        tv5?.let { setTextScale(it, 1.0f) }
        cameraView?.setZoomLocked(false)
        tvTimeHandler?.beVisibleIf(timerDelay > 0L)
        iv?.beVisible()
        ivSetting?.beVisible()
        quality?.beVisible()
        quality2?.beGone()
        video_rec_curr_timer?.beGone()
        tvTime270?.beGone()
        tvTime90?.beGone()
        tvImage?.setTextColor(Color.parseColor("#fad551"))
        tvVideo?.setTextColor(Color.WHITE)
        btnTakePhoto?.setImageResource(R.drawable.camera_bg)
        cameraView?.switchToPhotoMode()
        updateLastMedia(true)
    }


    // Same zoom reset as photo mode, but swaps in the video controls. Video mode is entered only
    // if the camera is open; otherwise a toast is shown unless returnResult is set.
    private fun setVideoModeUiPreview() {
        tv1x?.setTextColor(Color.parseColor("#fad551"))
        tv5?.setTextColor(Color.WHITE)
        tv2x?.setTextColor(Color.WHITE)
        tv1x?.let { setTextScale(it, 1.3f) }
        tv2x?.let { setTextScale(it, 1.0f) }
        tv5?.let { setTextScale(it, 1.0f) }
        cameraView?.setZoomLocked(false)
        tvTimeHandler?.beGone()
        iv?.beGone()
        quality?.beGone()
        quality2?.beVisible()
        ivSetting?.beGone()
        tvVideo?.setTextColor(Color.parseColor("#fad551"))
        tvImage?.setTextColor(Color.WHITE)
        video_rec_curr_timer?.beVisible()

        if (cameraView?.isCameraOpen() == true) {
            enterVideoMode()
        } else if (!returnResult) {
            toast("Video mode error")
        }
    }

    // Shows the main clock and starts its once-per-second loop.
    fun showVideoTimer() {
        video_rec_curr_timer.beVisible()
        startVideoTimer()
    }

    // Each call starts its own loop that re-posts itself every 1000 ms on mTimerHandler;
    // resetTimerLabels removes them all. The two rotated labels copy the main clock on every tick.
    fun startVideoTimer() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // The value is read before it is incremented. The first tick shows toDurationText() of 0, the
                // next shows toDurationText() of 1 one second later, and so on until resetTimerLabels clears
                // the handler.
                video_rec_curr_timer.text = (timerSeconds++).toDurationText()
                tvTime270.text = video_rec_curr_timer.text
                tvTime90.text = video_rec_curr_timer.text
                mTimerHandler.postDelayed(this, 1000)
            }
        })
    }

    // Three paths: with timed ads, an ad is shown and startGallery runs 400 ms later; with an
    // interstitial allowed and ads on, an ad is shown and the Unity path runs after 500 ms;
    // otherwise the gallery opens directly.
    private fun openGallery() {
        if (AppPrefs.get(this).isAdsTimed()) {
            adManager.showAd(this)
            Handler(Looper.getMainLooper()).postDelayed({
                startGallery()
            }, 400)
        } else if (AppState.canShowInterAppOpen() && AppPrefs.get(this).isAdsEnabled()) {
            adManager.showAd(this)
            Handler(Looper.getMainLooper()).postDelayed({
                openGalleryAfterAd()
            }, 500)
        } else {
            startActivity(Intent(this, ImageActivity::class.java))
        }
    }

    // Opens the gallery first, then shows the loaded interstitial on top unless ad-free sharing is
    // set; if no ad has loaded, only the gallery opens.
    private fun startGallery() {

        startActivity(Intent(this@CameraActivity, ImageActivity::class.java))
        if (AppState.hasAdFreeShareData()) {
            return
        } else {
            interstitialAd.let { ad ->
                if (ad?.isAdLoaded == true) {
                    ad.show()
                }
            }
        }
    }

    // Looks up the newest item in the image or video store. An id of 0 means nothing was found and
    // the fallback preview is loaded. All Glide loads are posted with runOnUiThread; the lookup
    // itself runs on the caller's thread.
    private fun updateLastMedia(isPhoto: Boolean) {
        val uri =
            if (isPhoto) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        val mediaId = getLatestMediaId(uri)
        AppState.setVideoMode(!isPhoto)
        if (mediaId == 0L) {
            runOnUiThread {
                loadLastMediaPreview(isPhoto)
            }
            return
        }

        lastMediaUri = Uri.withAppendedPath(uri, mediaId.toString())
        // Each uri is added to captured at most once, and only while AppState allows media to be
        // shown.
        if (!AppState.captured.contains(lastMediaUri.toString()) && AppState.canShowMedia()) {
            AppState.captured.add(lastMediaUri.toString())
        }

        runOnUiThread { loadLastPhotoPreview() }
    }

    // Separate from isPhotoMode, but switchMode sets both together after permission 4 is granted;
    // the tab click handlers compare against this one.
    fun isPhotoTabSelected() = isPhotoTab
    private var isPhotoTab = true
    fun setPhotoTab(isPhoto: Boolean) {
        isPhotoTab = isPhoto
    }


    // Photo mode loads AppState.defaultPreview; video mode loads outputUri, the last saved video.
    // Failed loads show the error drawable.
    private fun loadLastMediaPreview(isPhoto: Boolean) {
        // Glide refuses to start a load for a destroyed activity, so the check comes first.
        if (isDestroyed) return
        val options = RequestOptions()
            .centerCrop()
            .error(R.drawable.ic_default2)
            .diskCacheStrategy(DiskCacheStrategy.NONE)

        val imageView: ImageView = this@CameraActivity.last_photo_video_preview
        if (isPhoto) {
            Glide.with(this).load(AppState.defaultPreview).apply(options).into(imageView)
        } else {
            Glide.with(this).load(outputUri).apply(options).into(imageView)
        }
    }

    private fun loadLastPhotoPreview() {
        if (isDestroyed) return
        val options = RequestOptions()
            .centerCrop()
            .error(R.drawable.ic_default2)
            .diskCacheStrategy(DiskCacheStrategy.NONE)

        Glide.with(this).load(lastMediaUri).apply(options).into(last_photo_video_preview)
    }

    // Screen-on is cleared every time. The other release steps run only when both permissions are
    // held and no permission dialog is pending; leaving during a capture shows a warning toast.
    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (hasRequiredPermissions() && !permissionRequesting) {

            try {
                mFadeHandler.removeCallbacksAndMessages(null)
            } catch (e: Exception) {
            }

            resetTimerLabels()
            mOrientationEventListener.disable()
            if (cameraView?.getCameraState() == CameraEngine.STATE_CAPTURING) {
                toast("photo not saved")
            }


            // The camera is released off the main thread; cameraView is read when the background
            // task runs, not when it is posted.
            ensureBackgroundThread {
                cameraView?.release()
            }
        }
    }

    // If a permission dialog is pending, cameraView is still null here, so startPreview does
    // nothing; after the grant, onResume runs again with the view built.
    override fun onResume() {
        super.onResume()
        AppState.setAppBackground(false)


        if (hasRequiredPermissions()) {
            cameraView?.startPreview()
            prepareCameraUi()
            updateLastMedia(isPhotoMode)
            // Reapplies the mode and its UI when returning a result in photo mode; switchMode asks
            // for permission 4 again.
            if (returnResult && isPhotoMode) {
                switchMode(isPhotoMode)
                updatePhotoOrVideoUi()
            }
            updateCaptureButtons(false)
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Enabled under the same permission check that onPause uses before disabling it.
        if (hasRequiredPermissions()) mOrientationEventListener.enable()

    }

    override fun onStop() {
        super.onStop()
        AppState.setAppBackground(true)
    }

    // Only permissions 2 and 3 are required; permission 4 matters only to switchMode.
    private fun hasRequiredPermissions(): Boolean {
        return hasPermission(2) && hasPermission(3)
    }

    // recording true fades the shutter, switch and flash buttons to alpha 0 and makes them
    // unclickable; false reverses both. The views keep their place in the layout.
    fun updateCaptureButtons(recording: Boolean) {

        runOnUiThread {
            val alpha = if (recording) 0f else 1f
            btnTakePhoto.animate().alpha(alpha).start()
            ivChangeCamera.animate().alpha(alpha).start()
            ivChangeFlash.animate().alpha(alpha).start()
            btnTakePhoto.isClickable = !recording
            ivChangeCamera.isClickable = !recording
            ivChangeFlash.isClickable = !recording
        }

    }

    // The camera key always triggers a capture; the volume keys do only when the volume shutter
    // pref is on, and otherwise reach super and change the volume. Repeats while keyHandled is set
    // also go to super.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var handled = true
        if (keyCode == KeyEvent.KEYCODE_CAMERA && !keyHandled) {
            keyHandled = true
            startCapture()
        } else if (!keyHandled
            && AppPrefs.get(this@CameraActivity).isVolumeShutterEnabled()
            && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            keyHandled = true
            startCapture()
        } else {
            handled = super.onKeyDown(keyCode, event)
        }
        return handled
    }

    // Releasing any of the three shutter keys allows the next press to capture again.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_UP -> keyHandled = false
        }
        return super.onKeyUp(keyCode, event)
    }

    // Destroys the interstitial and drops cameraView, so later ?. calls do nothing.
    override fun onDestroy() {
        super.onDestroy()
        interstitialAd?.destroy()
        cameraView = null
        AppState.setAppBackground(true)
    }


    // Back first closes the timer panel, then the menu; only when neither is open does it start
    // ExitActivity and finish. Any exception from that step is swallowed.
    override fun onBackPressed() {

        if (isTimerPanelVisible) {
            setTimerPanelVisible(false)
            return
        }
        if (menuOpen) {
            // menuOpen is true here, so this always closes the menu.
            setMenuVisible(!menuOpen)
            iv.rotation = 0f
            iv.applyColorFilter(Color.WHITE)
            return
        }

        try {
            startActivity(
                Intent(this@CameraActivity, ExitActivity::class.java)
            )

            finish()

        } catch (_: Exception) {}

    }

    // Same three paths as openGallery, but leading to SettingActivity.
    private fun openSettings() {
        if (AppPrefs.get(this).isAdsTimed()) {
            adManager.showAd(this)
            Handler(Looper.getMainLooper()).postDelayed({
                openSettingNow()
            }, 400)
        } else if (AppState.canShowInterAppOpen() && AppPrefs.get(this).isAdsEnabled()) {
            adManager.showAd(this)
            Handler(Looper.getMainLooper()).postDelayed({
                openSettingAfterAd()
            }, 500)
        } else {
            startActivity(Intent(this, SettingActivity::class.java))
        }
    }


    // Scans every network entry by type name and returns true when any WIFI or MOBILE entry is
    // connected. Any exception is printed and gives false.
    private fun isNetworkConnected(context: Context): Boolean {
        try {
            val cm = context
                .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

            val allNetworkInfo = cm.allNetworkInfo
            var hasMobileData = false
            var hasWifi = false
            for (info in allNetworkInfo) {
                if (info.typeName.equals("WIFI", ignoreCase = true) && info.isConnected) {
                    hasWifi = true
                }
                if (info.typeName.equals("MOBILE", ignoreCase = true) && info.isConnected) {
                    hasMobileData = true
                }
            }
            return hasMobileData || hasWifi
        } catch (e: Exception) {
            System.err.println(e.toString())
            return false
        }
    }

    private var interstitialAd: InterstitialAd? = null

    // The ready flag is cleared first and the load is skipped when ads are off or the screen
    // serves a capture intent. A successful load sets the flag, and dismissal clears it again.
    private fun initInterstitialAd() {
        AppPrefs.get(this).setAdReady(false)
        if (!AppPrefs.get(this).isAdsEnabled() || isImageCaptureIntent()) return
        AudienceNetworkAds.initialize(this)
        interstitialAd = InterstitialAd(this, "YOUR_PLACEMENT_ID")
        val listener = object : InterstitialAdListener {

            override fun onError(ad: Ad, adError: AdError) {
                // The Unity fallback starts only when a connection is present; offline, no ad
                // source is tried.
                if (isNetworkConnected(this@CameraActivity)) {
                    initUnityAds()
                }
            }


            override fun onAdLoaded(ad: Ad) {
                AppPrefs.get(this@CameraActivity).setAdReady(true)
            }

            override fun onAdClicked(ad: Ad) {

            }

            override fun onLoggingImpression(ad: Ad) {

            }

            // Closes the adManager dialog once the interstitial is on screen; if there is no
            // dialog, the exception is ignored.
            override fun onInterstitialDisplayed(ad: Ad) {
                try {
                    adManager.getDialog().dismiss()
                } catch (_: Exception) {

                }
            }

            override fun onInterstitialDismissed(ad: Ad) {
                AppPrefs.get(this@CameraActivity).setAdReady(false)
            }

        }

        // A failed load falls back to Unity Ads through the listener's onError.
        interstitialAd!!.loadAd(interstitialAd!!.buildLoadAdConfig().withAdListener(listener).build())
    }

    private fun openGalleryAfterAd() {
        showAdThen {
            startActivity(Intent(this@CameraActivity, ImageActivity::class.java))
        }
    }

    private fun openSettingNow() {
        startActivity(Intent(this@CameraActivity, SettingActivity::class.java))
        if (!AppState.hasAdFreeShareData()) {


            interstitialAd.let { ad ->
                if (ad?.isAdLoaded == true) {

                    ad.show()
                }

            }
        }
    }

    private fun openSettingAfterAd() {
        showAdThen {
            startActivity(Intent(this@CameraActivity, SettingActivity::class.java))
        }
    }

    // Test mode comes from AppState. A successful init loads the placement; a failed init does
    // nothing, so the Unity ready flag stays false.
    private fun initUnityAds() {
        UnityAds.initialize(
            this,
            "YOUR_UNITY_GAME_ID",
            AppState.isTestMode(),
            object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    loadUnityInterstitial()
                }

                override fun onInitializationFailed(
                    unityAdsInitializationError: UnityAds.UnityAdsInitializationError,
                    message: String,
                ) {
                }
            }
        )
    }

    private fun loadUnityInterstitial() {
        UnityAds.load("Interstitial_Android", object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String?) {
                // Readiness is set from the current ads pref, so a load that finishes after ads
                // were turned off doesn't mark an ad as ready.
                AppState.setUnityInterstitialReady(AppPrefs.get(this@CameraActivity).isAdsEnabled())
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String?,
                error: UnityAds.UnityAdsLoadError?,
                message: String?,
            ) {
                AppState.setUnityInterstitialReady(false)

            }
        })
    }


    // onClosed runs from onUnityAdsShowComplete and onUnityAdsShowFailure. A click never calls it.
    private fun showUnityInterstitial(onClosed: () -> Unit) {
        UnityAds.show(this, "Interstitial_Android", object : IUnityAdsShowListener {
            // The adManager dialog is closed as soon as the Unity ad starts showing.
            override fun onUnityAdsShowStart(placementId: String?) {
                try {
                    adManager.getDialog().dismiss()
                } catch (_: Exception) {
                }
            }

            override fun onUnityAdsShowComplete(
                placementId: String?,
                state: UnityAds.UnityAdsShowCompletionState?,
            ) {

                // Only a completed show clears the ready flag here; a failure just runs onClosed,
                // but showAdThen has already cleared it.
                AppState.setUnityInterstitialReady(false)
                onClosed()
            }

            override fun onUnityAdsShowFailure(
                placementId: String?,
                error: UnityAds.UnityAdsShowError?,
                message: String?,
            ) {
                onClosed()
            }

            override fun onUnityAdsShowClick(placementId: String?) {}
        })
    }

    // If any of the three conditions is false, onCloseAd runs at once with no ad. The ready flag
    // is cleared as soon as showing starts.
    fun showAdThen(onCloseAd: () -> Unit) {
        // The Unity ready flag is not checked; whether an ad appears is left to UnityAds.show, and
        // both completion and failure still run onCloseAd.
        if (AppState.canShowInterAppOpen() && !AppState.hasAdFreeShareData() && AppPrefs.get(this).isAdsEnabled()) {
            showUnityInterstitial(onCloseAd)
            AppState.setUnityInterstitialReady(false)
        } else onCloseAd()
    }
}
