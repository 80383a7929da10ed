/*
 * Runs a full-screen camera screen that asks for permissions in a fixed chain before it builds a
 * camera controller. The chain asks for code 3, then for media access, then for code 4 when the
 * screen starts in video mode; only then does setupCamera create the CameraPreview and pass this
 * fragment to it as its listener. From then on, taps, swipes and EventBus shutter events call into
 * the controller. The controller calls back here to switch modes, report captures, saved files,
 * recording time, focus and QR codes, and the fragment redraws its views from those calls. Flash,
 * timer, grid and mode choices are kept in config and drawn back from there. Shared state includes
 * the companion filter, the single pending permission callback in PermissionHolder, a
 * countDownTimer that is non-null only while a countdown runs, and a companion mutex that
 * serializes saved-image appends.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import adapters.FilterAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import camera.CameraPreviewFactory
import camera.CameraPreviewListener
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.PermissionHolder
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import constants.isOreoMr1Plus
import constants.isTiramisuPlus
import databinding.FragmentCameraBinding
import extensions.applyColorFilter
import extensions.beDisabled
import extensions.beEnabled
import extensions.beGone
import extensions.beInvisible
import extensions.beVisible
import extensions.beVisibleIf
import extensions.getLatestMediaId
import extensions.getPermissionString
import extensions.getRealPathFromUri
import extensions.hasPermission
import extensions.isViewVisible
import extensions.navigationBarHeight
import extensions.rescanPaths
import extensions.toDurationText
import extensions.toast
import helpers.CountdownBeeper
import helpers.GalleryState
import helpers.QrActions
import helpers.SwipeGestureListener
import helpers.TabSelectedListener
import helpers.hideWithFade
import helpers.hideWithSlide
import helpers.scaleTo
import helpers.setOnBounceClick
import helpers.setOnDebounceClick
import helpers.setOnThrottleClick
import helpers.showResolutionDialog
import helpers.showWithFade
import helpers.showWithSlide
import interfaces.CameraPreview
import interfaces.ShutterEvent
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import models.PhotoFilter
import models.QrResult
import models.QrType
import models.ResolutionOption
import models.TimerMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import utils.config
import utils.formatRecordingTime
import utils.getSavedImages
import views.FocusCircleView

/**
 * Implements CameraPreviewListener so that the controller built in setupCamera can report mode
 * changes, captures, recordings, focus and QR events back to this fragment.
 */
class CameraFragment : Fragment(), CameraPreviewListener {
    companion object {
        /**
         * Lives in the companion, so it outlives any one fragment instance. A new view applies the
         * last chosen filter through updateFilterSelection, and filter clicks in the adapter write
         * it.
         */
        var currentFilter = PhotoFilter.NONE

        /** One save at a time reads, appends to and writes savedImagesJson. */
        private val savedImagesMutex = Mutex()
    }

    /**
     * Inflated once per fragment instance on first access, so onCreateView hands back the same
     * root view each time it runs.
     */
    private val binding by lazy { FragmentCameraBinding.inflate(layoutInflater) }
    /**
     * Set when the user closes the QR panel. While true, onQrCodeDetected ignores new codes;
     * onStart clears it again.
     */
    private var qrClosedByUser = false
    private var filterAdapter: FilterAdapter? = null
    /**
     * Mirrors whether the filter panel is open. Only setFiltersVisible writes it, and the back
     * handler, applyFilterToUi and toggleFiltersPanel read it.
     */
    private var filtersVisible = false
    /**
     * Tab 0 switches to video and tab 1 to photo; any other position throws. Video first needs
     * code 4. If it is refused, the photo tab is selected again, and a video capture intent
     * finishes the activity. selectPhotoTab and selectVideoTab detach this listener before they
     * select a tab in code, so that a selection made in code does not switch modes a second time.
     */
    private val tabSelectedListener = object : TabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            requestPermissionThen(4) { granted ->
                if (granted) {
                    when (tab.position) {
                        0 -> cameraController?.switchToVideo()
                        1 -> cameraController?.switchToPhoto()
                        else -> throw IllegalStateException("Unsupported tab position ${tab.position}")
                    }
                } else {
                    activity?.toast(R.string.no_audio_permissions)
                    selectPhotoTab()
                    if (isVideoIntent()) {
                        activity?.finish()
                    }
                }
            }
        }
    }
    /**
     * Assigned before registration. onDestroy unregisters through it, and any exception during
     * registration is swallowed.
     */
    private var eventBus: EventBus? = null
    private var hasCaptureFlag = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The same Runnable instance is both posted and removed, so each new QR detection can cancel
     * the pending hide and restart its delay.
     */
    private val hideQrRunnable = Runnable { hideQrOverlay() }

    /**
     * Built only in setupOrientationTracking when an activity exists. onResume enables it and
     * onPause disables it, both only when the required permissions are held.
     */
    private lateinit var mOrientationEventListener: OrientationEventListener
    /**
     * Rebuilt on every setupCamera call. The previous instance is first removed from cameraRoot so
     * that only one focus overlay exists.
     */
    private lateinit var mFocusCircleView: FocusCircleView
    private var countdownBeeper: CountdownBeeper? = null
    /**
     * Null until setupCamera runs and again after onDestroy. Most calls go through ?. and do
     * nothing while it is null, and isPhotoMode then falls back to the intent and config.
     */
    private var cameraController: CameraPreview? = null
    /**
     * Holds the URI of the media item most recently shown in the thumbnail.
     */
    private var lastMediaUri: Uri? = null
    private var lastRotation = 0
    /**
     * Non-null exactly while a timer countdown runs. takePicture checks it to decide between
     * cancelling and capturing.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Holds the QR result currently on screen. hideQrOverlay clears it, and the QR action and link
     * buttons do nothing while it is null.
     */
    private var qrResult: QrResult? = null
    /**
     * Starts true and turns false after the first successful read in onMediaSaved; it is passed to
     * getSavedImages as its argument.
     */
    private var checkSavedImages = true

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return binding.root
    }

    /**
     * The order is orientation listener, then beeper, then the permission chain. The chain ends in
     * setupCamera, which reads countdownBeeper, so the beeper has to exist before the chain can
     * finish.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        if (activity != null) {
            setupOrientationTracking()
            initCountdownBeeper()
            requestCameraPermissions()
            try {
                eventBus = EventBus.getDefault()
                eventBus!!.register(this)
            } catch (e: Exception) {
            }
        }
        setupWindowFlags()
        // Back presses close the innermost open layer first. An open filter panel closes first. An
        // open timer or flash submenu returns to the main menu through setMenuVisible(true). An
        // open main menu closes and the mode tabs fade back in. Only when none of these is open
        // does the app navigate to the exit screen.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            if (filtersVisible) {
                setFiltersVisible(false)
            } else if (binding.timerMenu.rootTimer.visibility != View.VISIBLE && binding.flashMenu.rootFlash.visibility != View.VISIBLE) {
                if (binding.menuView.visibility == View.VISIBLE) {
                    setMenuVisible(false)
                    binding.cameraModeTab2.showWithFade(250L)
                } else {
                    try {
                        // The destination check stops a second navigate call when this fragment is
                        // no longer current. Navigation errors are swallowed.
                        if (findNavController().currentDestination!!.id == R.id.cameraFragment) {
                            findNavController().navigate(R.id.action_cameraFragment_to_exitFragment)
                        }
                    } catch (e: Exception) {
                    }
                }
            } else {
                setMenuVisible(true)
            }
        }
    }

    /**
     * Hides the system bars and lets a swipe bring them back for a moment. It also lets the screen
     * show over the lock screen and turn the display on, through activity methods when
     * isOreoMr1Plus is true and through window flags otherwise.
     */
    private fun setupWindowFlags() {
        val activity = activity ?: return
        val insetsController = ViewCompat.getWindowInsetsController(activity.window.decorView)
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController?.hide(WindowInsetsCompat.Type.systemBars())

        if (isOreoMr1Plus()) {
            activity.setShowWhenLocked(true)
            activity.setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            activity.window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    /**
     * initPhotoMode selects photo mode when true and video mode when false. This runs only after the
     * permission chain succeeds.
     */
    private fun setupCamera(initPhotoMode: Boolean) {
        // setupCamera can run more than once. When code 4 is refused outside a capture intent, the
        // permission chain restarts, so every step here has to tolerate a second call.
        val activity = activity ?: return
        setupClickListeners()
        setupGestureListener()
        setupFilterList()

        // Edge-to-edge drawing makes the insets listener below receive raw insets, and it
        // positions the top bar and shutter from them by hand.
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // Keep the top bar below the cutout and the shutter above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.cameraRoot) { _, windowInsets ->
            val bottomInset = windowInsets.displayCutout?.safeInsetBottom ?: 0
            val topInset = windowInsets.displayCutout?.safeInsetTop ?: 0
            binding.layoutTop.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = topInset + resources.getDimensionPixelSize(R.dimen.marin_top)
            }
            val shutterMargin = bottomInset + activity.navigationBarHeight + resources.getDimensionPixelSize(R.dimen.bigger_margin)
            binding.shutter.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = shutterMargin
            }
            WindowInsetsCompat.CONSUMED
        }

        // The tab is selected before the controller exists. The listener is detached during
        // selection, so this only moves the tab indicator.
        if (initPhotoMode) {
            selectPhotoTab()
        } else {
            selectVideoTab()
        }

        // The output URI from a capture intent's EXTRA_OUTPUT is passed to the factory. It is null
        // when the extra is missing or is not a Uri.
        val output = activity.intent.extras?.get(MediaStore.EXTRA_OUTPUT) as? Uri
        val isCaptureIntent = isCaptureIntent()
        // The controller is created only when countdownBeeper exists; otherwise cameraController
        // stays null.
        cameraController = countdownBeeper?.let { beeper ->
            CameraPreviewFactory(activity).create(
                binding.previewView, this, beeper, output, isCaptureIntent, initPhotoMode, viewLifecycleOwner.lifecycle, viewLifecycleOwner
            )
        }

        if (::mFocusCircleView.isInitialized) binding.cameraRoot.removeView(mFocusCircleView)
        mFocusCircleView = FocusCircleView(activity).apply {
            id = View.generateViewId()
            setOnExposureChanged { cameraController?.setExposure(it) }
        }
        // The focus view fills cameraRoot and forwards exposure changes to the controller.
        binding.cameraRoot.addView(mFocusCircleView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Each bringToFront moves a view to the top, so the later a call comes the higher its view
        // ends up: layoutTop ends up topmost and the focus view ends up below all the listed
        // controls.
        binding.qrBoxView.bringToFront()
        binding.layoutFilters.bringToFront()
        binding.qrOverlay.root.bringToFront()
        binding.cameraModeHolder.bringToFront()
        binding.shutter.bringToFront()
        binding.lastPhotoVideoPreview.bringToFront()
        binding.toggleCamera.bringToFront()
        binding.layoutTop.bringToFront()

        refreshPreviewViews(true)

        verifyFlashLabel()
        verifyTimerLabel()

        // A capture intent returns a single result, so the mode switcher and gallery thumbnail
        // stay hidden.
        if (isCaptureIntent) {
            hideModeSwitcherAndThumbnail()
        }
    }

    /**
     * The numbers passed to the debounce, throttle and bounce helpers are intervals in
     * milliseconds. Listeners that need an Activity are attached only when one exists; the zoom,
     * menu, timer and filter listeners are attached in every case.
     */
    private fun setupClickListeners() {
        val activity = activity
        if (activity != null) {
            binding.toggleCamera?.setOnClickListener { cameraController!!.toggleFrontBackCamera() }

            // The thumbnail opens the gallery only after media access is granted through
            // requestCaptureAccess.
            binding.lastPhotoVideoPreview?.setOnDebounceClick(500L) {
                requestCaptureAccess { granted -> onGalleryAccessResult(granted) }
            }

            // Switching to video asks for code 4 first, the same as the tab listener and a right
            // swipe.
            binding.tvVideo.setOnThrottleClick(200L) {
                requestPermissionThen(4) { granted ->
                    if (granted) {
                        cameraController?.switchToVideo()
                    } else {
                        context?.toast(R.string.no_audio_permissions)
                    }
                }
            }

            binding.tvPhoto.setOnThrottleClick(200L) {
                cameraController?.switchToPhoto()
            }

            binding.qrOverlay.btnQrActions.setOnThrottleClick(250L) {
                onQrActionClicked(activity)
            }

            binding.qrOverlay.qrLinkPill.setOnThrottleClick(250L) {
                onQrLinkClicked(activity)
            }

            binding.qrOverlay.ivQrLinkClose.setOnThrottleClick(250L) {
                onQrCloseClicked()
            }

            binding.shutter.setOnClickListener { takePicture() }

            binding.btnResolution.setOnClickListener {
                cameraController?.showChangeResolution()
            }

            binding.btnResolution2.setOnClickListener {
                cameraController?.showChangeResolution()
            }

            binding.timerOn.setOnDebounceClick(250L) {
                showTimerMenu()
            }

            binding.toggleFlash2.setOnDebounceClick(250L) {
                showFlashMenu()
            }

            binding.tvHD.setOnClickListener {
                cameraController?.showChangeResolution()
            }

            // These three calls draw the saved timer, flash and grid state into the views.
            // updateFlashIcon also pushes the flash mode to the controller.
            updateTimerLabel()

            binding.ivChangeFlash.setOnDebounceClick(300L) {
                flash()
            }

            binding.flashMenu.tvFlashOff.setOnDebounceClick(200L) {
                flashOff()
            }

            binding.flashMenu.tvFLashON.setOnDebounceClick(200L) {
                flashOn()
            }

            binding.flashMenu.tvFlashAuTo.setOnDebounceClick(200L) {
                flashAuto()
            }

            binding.flashMenu.tvAllFlash.setOnDebounceClick(200L) {
                flashTorch()
            }

            updateFlashIcon()
            updateGridIcon()

            binding.ivGird.setOnBounceClick { toggleGrid(activity) }
        }

        // The 1x label starts as the selected zoom, drawn scaled up to 1.3.
        binding.tvZoom1x.scaleTo(1.3f)
        binding.tvZoom05x.setOnDebounceClick(500L) { selectZoomHalf() }
        binding.tvZoom1x?.setOnDebounceClick(500L) { selectZoomOne() }
        binding.tvZoom2x?.setOnDebounceClick(500L) { selectZoomTwo() }

        binding.ivMenu?.setOnDebounceClick(250L) {
            toggleMenu()
        }

        binding.timerMenu.tvTimerOff?.setOnDebounceClick(300L) {
            setTimerOff()
        }

        binding.timerMenu.tvTimer3?.setOnDebounceClick(300L) {
            setTimer3()
        }

        binding.timerMenu.tvTimer10?.setOnDebounceClick(300L) {
            setTimer10()
        }

        binding.tvTimer.setOnDebounceClick(250L) {
            setMenuVisible(true)
        }

        binding.timerMenu.btnCloseTimer?.setOnDebounceClick(200L) {
            showMenuOnly()
        }

        binding.flashMenu.btnCloseFlash?.setOnDebounceClick(200L) {
            resetFlashMenu()
        }

        binding.ivFilter?.setOnDebounceClick(500L) {
            toggleFiltersPanel()
        }

        binding.ivFilterOn?.setOnDebounceClick(500L) {
            toggleFiltersPanel()
        }

        binding.ivSetting?.setOnDebounceClick(500L) {
            openSettings()
        }
    }

    /**
     * When both ad flags are on, a loading screen shows first. The interstitial follows after 500
     * ms, and navigation happens 110 ms after that, so the screen changes about 610 ms after the
     * tap. The code assumes the host activity is MainActivity.
     */
    private fun onGalleryAccessResult(granted: Boolean) {
        if (!granted) return
        if (requireContext().config.adsEnabled && requireContext().config.showInterstitialAds) {
            (activity as MainActivity).showAdLoading()
            Handler(Looper.getMainLooper()).postDelayed({
                (activity as MainActivity).showInterstitialAd()
                Handler(Looper.getMainLooper()).postDelayed({ navigateToGallery() }, 110L)
            }, 500L)
            return
        }
        navigateToGallery()
    }

    /**
     * Records in GalleryState whether the gallery opened from photo mode, then picks the image or
     * video destination from that same value.
     */
    private fun navigateToGallery() {
        GalleryState.setShowPhotos(isPhotoMode())
        GalleryState.setOpenedFromPhotos(GalleryState.isShowPhotos())
        if (GalleryState.isShowPhotos()) {
            if (findNavController().currentDestination!!.id == R.id.cameraFragment) {
                findNavController().navigate(R.id.action_cameraFragment_to_imageFragment)
            }
        } else {
            if (findNavController().currentDestination!!.id == R.id.cameraFragment) {
                findNavController().navigate(R.id.action_cameraFragment_to_videoFragment)
            }
        }
    }

    /**
     * Uses the same ad timing as onGalleryAccessResult: loading screen, interstitial after 500 ms,
     * settings 110 ms later.
     */
    private fun openSettings() {
        if (requireContext().config.adsEnabled && requireContext().config.showInterstitialAds) {
            (activity as MainActivity).showAdLoading()
            Handler(Looper.getMainLooper()).postDelayed({
                (activity as MainActivity).showInterstitialAd()
                Handler(Looper.getMainLooper()).postDelayed({ navigateToSettings() }, 110L)
            }, 500L)
            return
        }
        navigateToSettings()
    }

    private fun navigateToSettings() {
        if (findNavController().currentDestination!!.id == R.id.cameraFragment) {
            findNavController().navigate(R.id.action_cameraFragment_to_settingFragment)
        }
    }

    /**
     * A tap on an adapter item updates the shared currentFilter, the controller and the icons
     * together. A null itemAnimator makes selection changes redraw without change animations.
     */
    private fun setupFilterList() {
        filterAdapter = FilterAdapter { filter ->
            currentFilter = filter
            cameraController?.setFilter(filter)
            applyFilterToUi(filter)
        }

        binding.rvFilters.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = filterAdapter
            itemAnimator = null
        }

        binding.btnCloseFilters.setOnClickListener {
            setFiltersVisible(false)
        }

        // Scroll to the active filter initially
        updateFilterSelection(false)
    }

    /**
     * Scrolls the list to the active filter when it is one of PhotoFilter.all(); indexOf returns
     * -1 otherwise, and then there is no scroll. The filter is pushed to the controller only when
     * updateCamera is true and the screen is in photo mode, so video mode never receives it.
     */
    private fun updateFilterSelection(updateCamera: Boolean) {
        val currentActiveFilter = currentFilter

        filterAdapter?.updateSelected(currentActiveFilter)

        val index = PhotoFilter.all().indexOf(currentActiveFilter)
        if (index >= 0) {
            binding.rvFilters.scrollToPosition(index)
        }

        if (updateCamera && isPhotoMode()) {
            cameraController?.setFilter(currentActiveFilter)
        }
        applyFilterToUi(currentActiveFilter)
    }

    /**
     * While the panel is open the filter icon is always highlighted. While it is closed, the icon
     * is highlighted only for a filter other than NONE, for example white for NONE and highlighted
     * for any other.
     */
    private fun applyFilterToUi(filter: PhotoFilter) {
        if (filtersVisible) {
            binding.ivFilter?.applyColorFilter(Color.parseColor("#fad551"))
        } else {
            binding.ivFilter?.let {
                val tint = if (filter.isNone()) Color.WHITE else Color.parseColor("#fad551")
                it.applyColorFilter(tint)
            }
        }
        updateFilterIndicator(filter)
    }

    // The indicator is shown only in photo mode while a filter other than NONE is active.
    private fun updateFilterIndicator(filter: PhotoFilter) {
        if (!isPhotoMode() || filter.isNone()) {
            binding.ivFilterOn?.beGone()
            return
        }

        binding.ivFilterOn?.beVisible()
        binding.ivFilterOn?.applyColorFilter(Color.parseColor("#fad551"))
    }

    /**
     * Opening is refused outside photo mode, but closing always goes through. The filter panel
     * takes the place of the zoom row. Scrolling and tinting read the adapter's current filter and
     * fall back to NONE when there is no adapter.
     */
    private fun setFiltersVisible(visible: Boolean) {
        if (!isPhotoMode() && visible) return

        filtersVisible = visible
        if (visible) {
            binding.layOutZoom.beGone()
            binding.layoutFilters.beVisible()
            binding.ivFilter?.applyColorFilter(Color.parseColor("#fad551"))

            val list = PhotoFilter.all()
            val active = filterAdapter?.currentFilter() ?: PhotoFilter.NONE
            val index = list.indexOf(active)
            if (index >= 0) {
                binding.rvFilters.scrollToPosition(index)
            }

            // A visible QR panel and the top bar are raised again so that the opened filter panel
            // does not cover them.
            if (binding.qrOverlay.qrOverlayRoot.isViewVisible()) {
                binding.qrOverlay.root.bringToFront()
                binding.layoutTop.bringToFront()
            }
        } else {
            binding.layoutFilters.beGone()
            binding.layOutZoom.beVisible()

            val active = filterAdapter?.currentFilter() ?: PhotoFilter.NONE
            applyFilterToUi(active)
        }
    }

    private fun setTransparentNavigationBar() {
        activity?.let {
            it.window.navigationBarColor = ContextCompat.getColor(it, android.R.color.transparent)
        }
    }

    /**
     * Rotates the side controls to the given angle. Each view's failure is caught on its own, so
     * one failing view does not stop the rest.
     */
    private fun animateRotation(newRotation: Int) {
        try {
            arrayOf(
                binding.toggleCamera, binding.shutter, binding.lastPhotoVideoPreview,
                binding.tvZoom05x, binding.tvZoom1x, binding.tvZoom2x
            ).forEach {
                try {
                    it.rotateView(newRotation)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * rotation() animates to an absolute angle, so a repeated value causes no further movement.
     */
    private fun View.rotateView(newRotation: Int) {
        this.animate().rotation(newRotation.toFloat()).start()
    }

    private fun removeTabListener() {
        binding.cameraModeTab.removeOnTabSelectedListener(tabSelectedListener)
    }

    private fun addTabListener() {
        binding.cameraModeTab.addOnTabSelectedListener(tabSelectedListener)
    }

    /**
     * Tests permission codes 18, 19 and 3 when isTiramisuPlus is true, and codes 2 and 3
     * otherwise. It returns false when there is no activity.
     */
    private fun hasPhotoPermissions(): Boolean {
        val activity = activity ?: return false
        return if (isTiramisuPlus()) {
            activity.hasPermission(18) && activity.hasPermission(19) && activity.hasPermission(3)
        } else {
            activity.hasPermission(2) && activity.hasPermission(3)
        }
    }

    /**
     * The same check as hasPhotoPermissions, with code 4 added; on isTiramisuPlus it tests 19
     * instead of 18.
     */
    private fun hasVideoPermissions(): Boolean {
        val activity = activity ?: return false
        return if (isTiramisuPlus()) {
            activity.hasPermission(19) && activity.hasPermission(3) && activity.hasPermission(4)
        } else {
            activity.hasPermission(2) && activity.hasPermission(3) && activity.hasPermission(4)
        }
    }

    /**
     * Before the controller exists, isPhotoMode decides from the intent and config, so the check
     * matches the mode the screen will start in.
     */
    private fun hasRequiredPermissions() = if (isPhotoMode()) hasPhotoPermissions() else hasVideoPermissions()

    private fun verifyFlashLabel() {
        getString(R.string.toggle_flash)
    }

    private fun verifyTimerLabel() {
        getString(R.string.toggle_timer)
    }

    /**
     * Tab 1 is photo. When init is false, the listener is removed first so the selection does not
     * call switchToPhoto. It is added back in either case.
     */
    private fun selectPhotoTab(init: Boolean = false) {
        if (!init) {
            removeTabListener()
        }

        binding.cameraModeTab.getTabAt(1)?.select()
        addTabListener()
    }

    /**
     * Tab 0 is video. It is detached and reattached in the same way as selectPhotoTab.
     */
    private fun selectVideoTab(init: Boolean = false) {
        if (!init) {
            removeTabListener()
        }

        binding.cameraModeTab.getTabAt(0)?.select()
        addTabListener()
    }

    /**
     * Treats both image capture actions and the video capture action as capture intents.
     */
    private fun isCaptureIntent() = isVideoIntent() || isImageCaptureIntent()

    private fun isVideoIntent() = activity?.intent?.action == MediaStore.ACTION_VIDEO_CAPTURE

    private fun isImageCaptureIntent() = activity?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE || activity?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE_SECURE

    /**
     * Everything that needs the camera runs only when the current mode's permissions are held.
     * That covers the thumbnail, focus color, shutter, orientation tracking and filter. The filter
     * is pushed again only when both the controller and adapter exist. Keep-screen-on is added
     * here and cleared in onPause.
     */
    override fun onResume() {
        super.onResume()
        GalleryState.setGalleryOpened(false)
        val activity = activity ?: return
        if (hasRequiredPermissions()) {
            val isPhoto = isPhotoMode()
            refreshPreviewViews(isPhoto)
            mFocusCircleView.setStrokeColor(Color.YELLOW)
            setInteractionEnabled(true)
            mOrientationEventListener.enable()
            if (isPhoto && cameraController != null && filterAdapter != null) {
                updateFilterSelection(true)
            }
        }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setTransparentNavigationBar()
        // Without an insets controller, the screen falls back to the deprecated system UI
        // visibility flags.
        if (ViewCompat.getWindowInsetsController(activity.window.decorView) == null) {
            // SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * Each start clears qrClosedByUser, so scanning resumes whenever both config flags allow it.
     * When scanning is off, the pending hide is dropped and any shown overlay is removed at once.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (qrClosedByUser) {
                qrClosedByUser = false
            }
            var canListen = false
            activity?.let {
                val config = it.config
                canListen = config.qrScannerEnabled && config.qrAutoDetect
            }
            cameraController?.setQrScanEnabled(canListen)
            if (!canListen) {
                mainHandler.removeCallbacks(hideQrRunnable)
                hideQrOverlay()
            }
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        val activity = activity ?: return
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A permission dialog pauses the fragment. While PermissionHolder reports a request in
        // progress, the countdown and orientation listener are left running so that the dialog
        // does not cancel them.
        if (!PermissionHolder.isAskingPermissions()) {
            cancelCountdown()
        }
        if (hasRequiredPermissions() && !PermissionHolder.isAskingPermissions()) {
            mOrientationEventListener.disable()
        }
    }

    /**
     * Drops the pending QR hide, releases the controller reference and the beeper's resources, and
     * unregisters from EventBus.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacks(hideQrRunnable)
        cameraController = null
        countdownBeeper?.release()
        eventBus?.unregister(this)
    }

    /**
     * Clears the controller's filter and the filter icons, but leaves the companion currentFilter
     * as it is. onInitPhotoMode therefore reapplies that filter through
     * updateFilterSelection(true) when photo mode returns.
     */
    fun resetFilterUi() {
        cameraController?.resetFilter()
        setFiltersVisible(false)
        binding.ivFilter?.applyColorFilter(Color.WHITE)
        binding.ivFilterOn?.beGone()
    }

    private fun hideModeSwitcherAndThumbnail() {
        binding.cameraModeHolder.beGone()
        binding.lastPhotoVideoPreview.beInvisible()
    }

    /**
     * Uses the controller's answer once it exists. Before that, a video intent means video and an
     * image capture intent means photo. Any other intent reads config.initPhotoMode, or photo when
     * there is no activity.
     */
    private fun isPhotoMode() = cameraController?.isInPhotoMode() ?: run {
        if (isVideoIntent()) {
            false
        } else if (!isImageCaptureIntent()) {
            activity?.config?.initPhotoMode ?: true
        } else {
            true
        }
    }

    /**
     * A left swipe goes back to photo only outside capture intents, while the mode switcher is
     * visible and the screen is in video mode.
     */
    private fun selectPreviousMode() {
        if (!isCaptureIntent() && binding.cameraModeHolder.isViewVisible() && !isPhotoMode()) {
            cameraController?.switchToPhoto()
        }
    }

    /**
     * A right swipe goes to video under the same conditions, from photo mode, and only after code
     * 4 is granted.
     */
    private fun selectNextMode() {
        if (!isCaptureIntent() && binding.cameraModeHolder.isViewVisible() && isPhotoMode()) {
            requestPermissionThen(4) { granted ->
                if (granted) {
                    cameraController?.switchToVideo()
                } else {
                    context?.toast(R.string.no_audio_permissions)
                }
            }
        }
    }

    /**
     * Only one callback can be pending, and any earlier one is dropped first. When the permission
     * is already held, the callback runs at once with true. Otherwise the callback is stored in
     * PermissionHolder, the asking flag is set, and the system request uses PermissionHolder's
     * request code; the result reaches the callback through PermissionHolder.
     */
    private fun requestPermissionThen(permissionRequestCode: Int, callback: (Boolean) -> Unit) {
        PermissionHolder.setPermissionCallback(null)
        val activity = activity
        if (activity != null && activity.hasPermission(permissionRequestCode)) {
            callback(true)
        } else {
            PermissionHolder.setAskingPermissions(true)
            PermissionHolder.setPermissionCallback(callback)
            this.activity?.let {
                ActivityCompat.requestPermissions(
                    it,
                    arrayOf(it.getPermissionString(permissionRequestCode)),
                    PermissionHolder.getRequestCode()
                )
            }
        }
    }

    /**
     * With isTiramisuPlus it asks for code 18 and then code 19 in turn, and the callback gets true
     * only when both are granted. Otherwise it asks for code 2 alone.
     */
    private fun requestCaptureAccess(callback: (Boolean) -> Unit) {
        if (isTiramisuPlus()) {
            requestPermissionThen(18) { hasImageAccess ->
                if (hasImageAccess) {
                    requestPermissionThen(19, callback)
                } else {
                    callback(false)
                }
            }
        } else {
            requestPermissionThen(2, callback)
        }
    }

    /**
     * Releases any earlier beeper before creating and loading a new one, so each call holds one
     * loaded instance.
     */
    private fun initCountdownBeeper() {
        hasCaptureFlag = false
        countdownBeeper?.release()
        countdownBeeper = context?.let { CountdownBeeper(it) }!!
        countdownBeeper?.load()
    }

    /**
     * Starts the permission chain. With the controller still null, a refused code 4 outside
     * capture intents stores initPhotoMode = true and calls this again. isPhotoMode then reports
     * photo, and the chain ends in setupCamera(true).
     */
    private fun requestCameraPermissions() {
        val activity = activity ?: return
        requestPermissionThen(3) { granted -> onCameraPermissionResult(activity, granted) }
    }

    /**
     * A refused camera permission shows a toast, finishes the activity and opens the app's system
     * settings page.
     */
    private fun onCameraPermissionResult(activity: Activity, granted: Boolean) {
        if (granted) {
            requestCaptureAccess { hasStorage -> onStoragePermissionResult(activity, hasStorage) }
        } else {
            activity.toast(R.string.no_camera_permissions)
            activity.finish()
            openAppSettings()
        }
    }

    /**
     * In photo mode a granted storage request opens the camera at once. In video mode code 4 must
     * also be granted. A refused request ends the same way as a refused camera permission.
     */
    private fun onStoragePermissionResult(activity: Activity, granted: Boolean) {
        if (granted) {
            if (isPhotoMode()) {
                setupCamera(true)
            } else {
                requestPermissionThen(4) { hasAudio -> onAudioPermissionResult(activity, hasAudio) }
            }
        } else {
            activity.toast(R.string.no_storage_permissions)
            activity.finish()
            openAppSettings()
        }
    }

    private fun onAudioPermissionResult(activity: Activity, granted: Boolean) {
        if (granted) {
            setupCamera(false)
        } else {
            activity.toast(R.string.no_audio_permissions)
            if (isCaptureIntent()) {
                activity.finish()
            } else {
                activity.config.initPhotoMode = true
                requestCameraPermissions()
            }
        }
    }

    /**
     * Opens the app's details page in system settings. Any failure to start it is swallowed.
     */
    private fun openAppSettings() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", context?.packageName, null)
            context?.startActivity(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Both flags default to false, so passing only one of them leaves the other label white.
     */
    private fun updateModeLabelColors(isPhotoEnabled: Boolean = false, isVideoEnabled: Boolean = false) {
        val yellow = Color.parseColor("#fad551")

        binding.tvPhoto.setTextColor(if (isPhotoEnabled) yellow else Color.WHITE)
        binding.tvVideo.setTextColor(if (isVideoEnabled) yellow else Color.WHITE)
    }

    /**
     * Opens the actions menu for the QR result on screen, anchored to the button; it does nothing
     * when no result is shown.
     */
    private fun onQrActionClicked(activity: Activity) {
        try {
            qrResult?.let {
                QrActions.showActions(activity, it, binding.qrOverlay.btnQrActions)
            }
        } catch (e: Exception) {
        }
    }

    private fun onQrLinkClicked(activity: Activity) {
        try {
            qrResult?.let {
                QrActions.openResult(activity, it)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Stops scanning in the controller and hides the overlay. qrClosedByUser keeps later
     * detections out until the next onStart.
     */
    private fun onQrCloseClicked() {
        try {
            qrClosedByUser = true
            cameraController?.setQrScanEnabled(false)
            mainHandler.removeCallbacks(hideQrRunnable)
            hideQrOverlay()
        } catch (e: Exception) {
        }
    }

    /**
     * Clearing qrResult here turns the QR action and link buttons into no-ops until the next
     * detection.
     */
    private fun hideQrOverlay() {
        try {
            qrResult = null
            binding.qrOverlay.qrOverlayRoot.beGone()
            binding.qrOverlay.qrLinkPill.beGone()
            binding.qrBoxView.clearBox()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows or hides the four grid lines together and tints the grid icon to match
     * config.gridEnabled.
     */
    private fun updateGridIcon() {
        val activity = activity ?: return
        if (activity.config.gridEnabled) {
            binding.ivGird?.applyColorFilter(Color.parseColor("#fad551"))
            binding.gridLine3?.beVisible()
            binding.gridLine4?.beVisible()
            binding.gridLine1?.beVisible()
            binding.gridLine2?.beVisible()
        } else {
            binding.ivGird?.applyColorFilter(Color.WHITE)
            binding.gridLine3?.beGone()
            binding.gridLine4?.beGone()
            binding.gridLine1?.beGone()
            binding.gridLine2?.beGone()
        }
    }

    private fun toggleGrid(activity: Activity) {
        activity.config.gridEnabled = !activity.config.gridEnabled
        updateGridIcon()
    }

    /**
     * A left swipe goes back to photo and a right swipe goes on to video; both reuse the rules in
     * selectPreviousMode and selectNextMode.
     */
    override fun onSwipeLeft() = selectPreviousMode()

    override fun onSwipeRight() = selectNextMode()

    override fun onCameraReady() {
    }

    /**
     * A camera switch resets the zoom labels and sets the controller back to zoom 1.
     */
    override fun onChangeCamera(frontCamera: Boolean) = resetZoomLabels()

    override fun onCameraStateChanged(state: Int) {
    }

    /**
     * Ignored while the fragment is not visible. Otherwise it cancels the delayed hide and hides
     * the overlay at once.
     */
    override fun onQrCodeLost() {
        try {
            if (!isVisible) return
            mainHandler.removeCallbacks(hideQrRunnable)
            hideQrOverlay()
        } catch (e: Exception) {
        }
    }

    /**
     * Detections are ignored while the fragment is hidden, during a capture intent, after the user
     * closed the panel, or when either config flag is off.
     */
    override fun onQrCodeDetected(result: QrResult) {
        try {
            if (!isVisible || isCaptureIntent() || qrClosedByUser) return

            val activity = activity ?: return
            val config = activity.config
            if (!config.qrScannerEnabled || !config.qrAutoDetect) return

            qrResult = result
            showQrOverlay(result)

            // Each detection pushes the hide back by 1800 ms, so the overlay stays up while the
            // code keeps being seen and goes away 1.8 s after the last detection.
            mainHandler.removeCallbacks(hideQrRunnable)
            mainHandler.postDelayed(hideQrRunnable, 1_800)
        } catch (e: Exception) {
        }
    }

    /**
     * The selected label is highlighted, scaled to 1.3 and carries the x suffix; the other labels
     * are white at scale 1.
     */
    private fun resetZoomLabels() {
        binding.tvZoom05x.setTextColor(Color.WHITE)
        binding.tvZoom1x.setTextColor(Color.parseColor("#fad551"))
        binding.tvZoom2x.setTextColor(Color.WHITE)
        cameraController?.setZoom(1f)
        binding.tvZoom1x.scaleTo(1.3f)
        binding.tvZoom2x.scaleTo(1.0f)
        binding.tvZoom05x.scaleTo(1.0f)
        binding.tvZoom1x.text = "1x"
        binding.tvZoom2x.text = "2"
        binding.tvZoom05x.text = "0,5"
    }

    private fun selectZoomHalf() {
        binding.tvZoom1x.setTextColor(Color.WHITE)
        binding.tvZoom05x.setTextColor(Color.parseColor("#fad551"))
        binding.tvZoom2x.setTextColor(Color.WHITE)
        cameraController?.setZoom(1.0f)
        binding.tvZoom1x.scaleTo(1.0f)
        binding.tvZoom2x.scaleTo(1.0f)
        binding.tvZoom05x.scaleTo(1.3f)
        binding.tvZoom1x.text = "1"
        binding.tvZoom2x.text = "2"
        binding.tvZoom05x.text = "0,5x"
    }

    private fun selectZoomOne() {
        binding.tvZoom1x?.setTextColor(Color.parseColor("#fad551"))
        binding.tvZoom05x?.setTextColor(Color.WHITE)
        binding.tvZoom2x?.setTextColor(Color.WHITE)
        binding.tvZoom1x?.scaleTo(1.3f)
        binding.tvZoom2x?.scaleTo(1.0f)
        binding.tvZoom05x?.scaleTo(1.0f)
        cameraController?.setZoom(1.1f)
        binding.tvZoom1x?.text = "1x"
        binding.tvZoom2x?.text = "2"
        binding.tvZoom05x?.text = "0,5"
    }

    private fun selectZoomTwo() {
        binding.tvZoom1x?.setTextColor(Color.WHITE)
        binding.tvZoom05x?.setTextColor(Color.WHITE)
        binding.tvZoom2x?.setTextColor(Color.parseColor("#fad551"))
        cameraController?.setZoom(2.0f)
        binding.tvZoom1x?.scaleTo(1.0f)
        binding.tvZoom2x?.scaleTo(1.3f)
        binding.tvZoom05x?.scaleTo(1.0f)
        binding.tvZoom1x?.text = "1"
        binding.tvZoom2x?.text = "2x"
        binding.tvZoom05x?.text = "0,5"
    }

    /**
     * Replaces the main menu with the timer submenu. btnCloseTimer returns to the main menu.
     */
    private fun showTimerMenu() {
        binding.menuView.beGone()
        binding.timerMenu.rootTimer.showWithSlide(250L)
    }

    /**
     * Replaces the main menu with the flash submenu. btnCloseFlash returns to the main menu.
     */
    private fun showFlashMenu() {
        binding.menuView.beGone()
        binding.flashMenu.rootFlash.showWithSlide(250L)
    }

    /**
     * Restores the views hidden by disableSideButtons and startCountdown. A capture intent keeps
     * the mode switcher and the thumbnail hidden.
     */
    private fun resetCaptureUi() {
        arrayOf(binding.toggleCamera, binding.lastPhotoVideoPreview, binding.cameraModeHolder).forEach {
            it?.beEnabled()
            it?.beVisible()
        }
        if (isCaptureIntent()) hideModeSwitcherAndThumbnail()
        binding.timerText?.beGone()
        binding.shutter?.setImageState(intArrayOf(R.attr.state_timer_cancel2), true)
    }

    /**
     * EventBus delivers ShutterEvent on the main thread, and it acts exactly like a shutter tap:
     * it starts or cancels a countdown, takes a picture, or toggles recording.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShutterEvent(event: ShutterEvent) = takePicture()

    /**
     * May be called from any thread: the URI is stored at once and the image loads on the UI
     * thread. Nothing loads when the activity is destroyed or the URI is null, and a failed load
     * shows ic_default2.
     */
    fun loadThumbnail(uri: Uri?) {
        try {
            lastMediaUri = uri
            val activity = activity
            activity?.runOnUiThread {
                if (!activity.isDestroyed && uri != null) {
                    Glide.with(this).load(uri).error(R.drawable.ic_default2).into(binding.lastPhotoVideoPreview)
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A file URI gives its path directly, and any other URI is resolved through
     * getRealPathFromUri, where a failure gives null. Only a non-blank path to an existing file is
     * rescanned, and the broadcast is sent after the rescan finishes.
     */
    fun refreshMediaStore(uri: Uri) {
        val activity = activity ?: return
        try {
            // notify resolver first so other apps see the change
            activity.contentResolver.notifyChange(uri, null)
        } catch (_: Exception) { }
        val path = if (uri.scheme.equals("file", true)) uri.path else try {
            activity.getRealPathFromUri(uri)
        } catch (_: Exception) { null }
        if (path != null) {
            val validPath = if (!path.isBlank() && File(path).exists()) path else null
            if (validPath != null) {
                activity.rescanPaths(arrayListOf(validPath)) {
                    sendRefreshBroadcast(validPath, activity)
                }
            }
        }
    }

    /**
     * Sends an explicit broadcast, limited to one package, that carries the rescanned path in
     * refresh_path. Failures are ignored.
     */
    private fun sendRefreshBroadcast(path: String, activity: Activity) {
        try {
            val intent = Intent("com.simplemobiletools.REFRESH_MEDIA")
            intent.putExtra("refresh_path", path)
            intent.setPackage("com.simplemobiletools.gallery")
            activity.sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    /**
     * Chooses the image or video collection by mode and asks it for its latest id. An id of 0
     * means nothing was found and leaves the thumbnail unchanged. An id of 42 gives the collection
     * URI with /42 appended.
     */
    fun refreshPreviewViews(isPhoto: Boolean) {
        val context = activity ?: return

        val uri: Uri = if (isPhoto) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        val id = context.getLatestMediaId(uri)
        if (id == 0L) return

        lastMediaUri = Uri.withAppendedPath(uri, id.toString())
        loadThumbnail(lastMediaUri)
    }

    /**
     * Hides and disables the camera toggle and thumbnail while a countdown runs; resetCaptureUi
     * brings them back.
     */
    private fun disableSideButtons() {
        val views = arrayOf(binding.toggleCamera, binding.lastPhotoVideoPreview)
        views.forEach { view ->
            view.beDisabled()
            view.beInvisible()
        }
    }

    private fun showMenuOnly() {
        binding.timerMenu.rootTimer?.beGone()
        setMenuVisible(true)
    }

    private fun resetFlashMenu() {
        binding.flashMenu.rootFlash?.beGone()
        setMenuVisible(true)
    }

    /**
     * Opens the main menu only when the menu and both submenus are all hidden; otherwise it closes
     * all three.
     */
    private fun toggleMenu() {
        if (binding.menuView.visibility != View.VISIBLE && binding.timerMenu.rootTimer.visibility != View.VISIBLE
            && binding.flashMenu.rootFlash.visibility != View.VISIBLE) {
            setMenuVisible(true)
        } else {
            setMenuVisible(false)
        }
    }

    /**
     * Only in photo mode: it closes the menu, then flips the panel.
     */
    private fun toggleFiltersPanel() {
        if (!isPhotoMode()) return
        setMenuVisible(false)
        setFiltersVisible(!filtersVisible)
    }

    /**
     * Opening the menu closes the filter panel and both submenus, then slides the menu in and
     * fades out the mode tabs. Closing slides the menu out only when it is showing; otherwise it
     * sets the hidden state at once. The menu icon's tint follows the state.
     */
    private fun setMenuVisible(visible: Boolean) {
        if (visible) {
            setFiltersVisible(false)
            binding.timerMenu.rootTimer?.beGone()
            binding.flashMenu.rootFlash?.beGone()
            binding.menuView.showWithSlide(250L)
            binding.cameraModeTab2.hideWithFade(250L)
            binding.ivMenu.applyColorFilter(Color.parseColor("#fad551"))
        } else {
            binding.timerMenu.rootTimer?.beGone()
            binding.flashMenu.rootFlash?.beGone()
            if (binding.menuView.isViewVisible()) {
                binding.menuView.hideWithSlide(250L)
                binding.cameraModeTab2.showWithFade(250L)
            } else {
                binding.menuView.beGone()
                binding.cameraModeTab2.beVisible()
            }
            binding.ivMenu.applyColorFilter(Color.WHITE)
        }
    }

    /**
     * Sets the same closed state as setMenuVisible(false) but with no animation. onInitVideoMode
     * uses it.
     */
    private fun resetIdleUi() {
        binding.timerMenu.rootTimer?.beGone()
        binding.flashMenu.rootFlash?.beGone()
        binding.menuView.beGone()
        binding.cameraModeTab2.beVisible()
        binding.ivMenu.applyColorFilter(Color.WHITE)
    }

    /**
     * Runs on the UI thread, so controller callbacks from other threads can call it.
     */
    private fun setInteractionEnabled(enabled: Boolean) {
        activity?.runOnUiThread {
            updateShutterState(enabled)
        }
    }

    /**
     * The stored state is sent to the controller before the icon is drawn. 0, 1 and 2 each have
     * their own icon. Any other value, as set by flashTorch, highlights the last menu entry and
     * tints the icon yellow.
     */
    fun updateFlashIcon() {
        setFlashMode(requireActivity().config.flashlightState)
        when (requireActivity().config.flashlightState) {
            0 -> {
                binding.ivChangeFlash.setImageResource(R.drawable.flash_off)
                binding.ivChangeFlash.applyColorFilter(Color.WHITE)
                binding.flashMenu.tvFlashOff.setTextColor(Color.parseColor("#fad551"))
                binding.flashMenu.tvFLashON.setTextColor(Color.WHITE)
                binding.flashMenu.tvFlashAuTo.setTextColor(Color.WHITE)
                binding.flashMenu.tvAllFlash.setTextColor(Color.WHITE)
            }
            1 -> {
                binding.ivChangeFlash.setImageResource(R.drawable.flash_on)
                binding.ivChangeFlash.applyColorFilter(Color.WHITE)
                binding.flashMenu.tvFLashON.setTextColor(Color.parseColor("#fad551"))
                binding.flashMenu.tvFlashAuTo.setTextColor(Color.WHITE)
                binding.flashMenu.tvFlashOff.setTextColor(Color.WHITE)
                binding.flashMenu.tvAllFlash.setTextColor(Color.WHITE)
            }
            2 -> {
                binding.ivChangeFlash.setImageResource(R.drawable.ic_flash_auto_vector)
                binding.ivChangeFlash.applyColorFilter(Color.WHITE)
                binding.flashMenu.tvFlashAuTo.setTextColor(Color.parseColor("#fad551"))
                binding.flashMenu.tvFLashON.setTextColor(Color.WHITE)
                binding.flashMenu.tvFlashOff.setTextColor(Color.WHITE)
                binding.flashMenu.tvAllFlash.setTextColor(Color.WHITE)
            }
            else -> {
                binding.flashMenu.tvAllFlash.setTextColor(Color.parseColor("#fad551"))
                binding.flashMenu.tvFlashAuTo.setTextColor(Color.WHITE)
                binding.flashMenu.tvFlashOff.setTextColor(Color.WHITE)
                binding.flashMenu.tvFLashON.setTextColor(Color.WHITE)
                binding.ivChangeFlash.applyColorFilter(Color.parseColor("#fad551"))
                binding.ivChangeFlash.setImageResource(R.drawable.flash_on)
            }
        }
    }

    private fun setFlashMode(mode: Int) {
        cameraController?.setFlashMode(mode)
    }

    /**
     * Snaps the sensor angle to the nearest quarter turn. For example, 50 gives ((95 / 90) % 4) *
     * 90 = 90 and 320 gives ((365 / 90) % 4) * 90 = 0. The views turn by the negative angle so
     * they stay upright, and only when the snapped value changes.
     */
    private fun setupOrientationTracking() {
        val activity = activity ?: return
        mOrientationEventListener = object : OrientationEventListener(activity) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return
                val rotation = ((orientation + 45) / 90 % 4) * 90
                // lastRotation holds the last snapped rotation in degrees. Only this listener
                // writes it.
                if (rotation != lastRotation) {
                    lastRotation = rotation
                    animateRotation(-rotation)
                }
            }
        }
    }

    /**
     * When flash is not available, the controller is set to mode 0 and the stored flash state is
     * left unchanged.
     */
    override fun setFlashAvailable(available: Boolean) {
        if (!available) cameraController?.setFlashMode(0)
    }

    /**
     * Re-enables the shutter, preview and camera toggle after a photo capture ends.
     */
    override fun onImageCaptureFinished() {
        setInteractionEnabled(true)
    }

    /**
     * During recording, the mode switcher is hidden, the filter panel closed, and the toggle,
     * thumbnail and resolution label disabled; onVideoRecordingStopped undoes this. The shutter's
     * selected state is set in a posted call that is skipped if the activity has been destroyed.
     */
    override fun onVideoRecordingStarted() {
        binding.cameraModeHolder?.beInvisible()
        setFiltersVisible(false)
        binding.toggleCamera?.beDisabled()
        binding.lastPhotoVideoPreview.beDisabled()
        binding.tvHD.isEnabled = false
        binding.shutter.post {
            if (!requireActivity().isDestroyed) {
                binding.shutter.isSelected = true
            }
        }
    }

    /**
     * Shows the flash overlay at full opacity, then fades it to transparent over 500 ms.
     */
    override fun showCaptureFlash() {
        binding.captureFlashView.alpha = 1f
        binding.captureFlashView.animate()
            ?.alpha(0f)
            ?.setDuration(500L)
            ?.start()
    }

    /**
     * Acts only for an image capture intent: the bitmap is returned in the data extra with
     * RESULT_OK and the activity finishes.
     */
    override fun onImageCaptured(bitmap: Bitmap) {
        if (isImageCaptureIntent()) {
            Intent().let {
                it.putExtra("data", bitmap)
                activity?.setResult(Activity.RESULT_OK, it)
                activity?.finish()
            }
        }
    }

    /**
     * In photo mode a record for the new image is appended to savedImagesJson on the IO
     * dispatcher, one save at a time. latestId stays 0 if the lookup fails. Capture intents get
     * the URI back with a read grant, and the activity finishes.
     */
    override fun onMediaSaved(uri: Uri) {
        refreshMediaStore(uri)
        if (isPhotoMode()) {
            // The coroutine runs on a new scope with no lifecycle, and it reads activity on the IO
            // thread; if the activity is gone, nothing is saved.
            CoroutineScope(Dispatchers.Default).launch(Dispatchers.IO) {
                val context = activity ?: return@launch
                savedImagesMutex.withLock {
                    try {
                        // The mutex covers the whole read, append and write. Two saves at once
                        // therefore cannot both read the same list and lose one of the entries.
                        val images = context.getSavedImages(shouldCheckSavedImages())
                        setCheckSavedImages(false)
                        var latestId = 0L
                        try {
                            latestId = context.getLatestMediaId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        } catch (e: Exception) {
                        }
                        // The saved URI string fills both string fields, and the current time is
                        // the timestamp. The latest media id is narrowed to Int.
                        val image = ImageLocal(latestId.toInt(), 0L, "", uri.toString(), uri.toString(), System.currentTimeMillis())
                        images.add(image)
                        context.config.savedImagesJson = Gson().toJson(images)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        // The thumbnail updates in both modes. Capture intents then get the URI back with a read
        // grant, and the activity finishes.
        loadThumbnail(uri)
        if (isImageCaptureIntent() || isVideoIntent()) {
            Intent().let {
                it.data = uri
                it.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                activity?.setResult(Activity.RESULT_OK, it)
                activity?.finish()
            }
        }
    }

    /**
     * Pins the preview to all four parent edges, centered vertically, with a bottom margin of
     * bottom_camera_margin when requested and 0 otherwise.
     */
    override fun adjustPreviewView(requiresMargin: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.cameraRoot)
        val id = binding.previewView.id
        constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.setVerticalBias(id, 0.5f)
        constraintSet.setMargin(id, ConstraintSet.BOTTOM, if (requiresMargin) resources.getDimensionPixelSize(R.dimen.bottom_camera_margin) else 0)
        constraintSet.applyTo(binding.cameraRoot)
    }

    override fun setHasFrontAndBackCamera(hasFrontAndBack: Boolean) {
        binding.toggleCamera?.beVisibleIf(hasFrontAndBack)
    }

    /**
     * Shows the photo controls and draws the timer label from config. TIMER_3 shows 3s, OFF hides
     * it, and any other value, including null when there is no activity, shows 10s. It ends by
     * selecting the photo tab and reapplying the companion filter.
     */
    override fun onInitPhotoMode() {
        resetZoomLabels()
        hideQrOverlay()
        binding.shutter.setImageResource(R.drawable.ic_shutter_animated)
        binding.shutter.beVisible()
        if (!isCaptureIntent()) {
            binding.lastPhotoVideoPreview.beVisible()
        }
        binding.ivMenu.beVisible()
        binding.tvHD.beGone()
        updateModeLabelColors(true)
        binding.ivSetting.beVisible()
        binding.videoRecCurrTimer.beGone()
        refreshPreviewViews(true)
        when (activity?.config?.timerMode) {
            TimerMode.OFF -> binding.tvTimer.beGone()
            TimerMode.TIMER_3 -> {
                binding.tvTimer.text = "3s"
                binding.tvTimer.beVisible()
            }
            else -> {
                binding.tvTimer.text = "10s"
                binding.tvTimer.beVisible()
            }
        }
        binding.btnResolution?.beVisible()
        selectPhotoTab()
        updateFilterSelection(true)
    }

    /**
     * Closes the menus and filter UI, then hides the photo-only controls: timer label, resolution
     * button, settings and menu icon. The recording timer and resolution label are shown instead.
     */
    override fun onInitVideoMode() {
        resetZoomLabels()
        hideQrOverlay()
        resetIdleUi()
        resetFilterUi()
        binding.shutter.setImageResource(R.drawable.ic_video_rec_animated)
        binding.shutter.beVisible()
        if (!isCaptureIntent()) {
            binding.lastPhotoVideoPreview.beVisible()
        }
        binding.tvHD?.beVisible()
        binding.tvTimer?.beGone()
        binding.btnResolution?.beGone()
        binding.ivSetting?.beGone()
        binding.videoRecCurrTimer.beVisible()
        binding.ivMenu?.beGone()
        binding.menuView.beGone()
        refreshPreviewViews(false)
        selectVideoTab()
        updateModeLabelColors(isVideoEnabled = true)
    }

    /**
     * Swipes are read only on cameraModeTab2. A fling counts when the horizontal distance is at
     * least 100 px and larger than the vertical one. diffX is start minus end, so going from x 400
     * to x 250 gives 150, a leftward fling, which selects the previous mode.
     */
    fun setupGestureListener() {
        val gestureDetector = GestureDetectorCompat(requireActivity(), object : SwipeGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                event2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                // A fling with no start event is consumed with no mode change.
                e1 ?: return true
                val diffX = e1.x - event2.x
                val diffY = e1.y - event2.y
                val absDiffX = Math.abs(diffX)
                if (absDiffX >= 100.0f && absDiffX > Math.abs(diffY)) {
                    if (diffX > 0) {
                        selectPreviousMode()
                    } else {
                        selectNextMode()
                    }
                }
                return true
            }

            // Returning true on the down event lets the detector receive the rest of the gesture
            // and report the fling.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })

        binding.cameraModeTab2.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    /**
     * Each timer choice closes the menu, stores the mode in config and redraws the labels.
     */
    private fun setTimerOff() {
        setMenuVisible(false)
        requireActivity().config.timerMode = TimerMode.OFF
        updateTimerLabel()
    }

    private fun setTimer3() {
        setMenuVisible(false)
        requireActivity().config.timerMode = TimerMode.TIMER_3
        updateTimerLabel()
    }

    private fun setTimer10() {
        setMenuVisible(false)
        requireActivity().config.timerMode = TimerMode.TIMER_10
        updateTimerLabel()
    }

    /**
     * Each flash choice stores its state, redraws the icon, which also pushes the mode to the
     * controller, and closes the menu.
     */
    private fun flashOff() {
        requireActivity().config.flashlightState = 0
        updateFlashIcon()
        setMenuVisible(false)
    }

    private fun flashOn() {
        requireActivity().config.flashlightState = 1
        updateFlashIcon()
        setMenuVisible(false)
    }

    private fun flashAuto() {
        requireActivity().config.flashlightState = 2
        updateFlashIcon()
        setMenuVisible(false)
    }

    private fun flashTorch() {
        requireActivity().config.flashlightState = 3
        updateFlashIcon()
        setMenuVisible(false)
    }

    // Photo mode cycles through all four flash states, video mode only switches between 0 and 3.
    private fun flash() {
        // Photo mode follows 0 to 1 to 2 to 3 and back to 0. In video mode any non-zero state,
        // such as 1 or 2 left over from photo mode, goes to 0.
        if (isPhotoMode()) {
            when (requireActivity().config.flashlightState) {
                0 -> requireActivity().config.flashlightState = 1
                1 -> requireActivity().config.flashlightState = 2
                2 -> requireActivity().config.flashlightState = 3
                else -> requireActivity().config.flashlightState = 0
            }
        } else {
            if (requireActivity().config.flashlightState == 0) {
                requireActivity().config.flashlightState = 3
            } else {
                requireActivity().config.flashlightState = 0
            }
        }
        updateFlashIcon()
    }

    /**
     * Highlights the active entry in the timer submenu. The tvTimer label shows 3s or 10s only in
     * photo mode and is hidden for OFF.
     */
    private fun updateTimerLabel() {
        val context = activity ?: return
        when (context.config.timerMode) {
            TimerMode.OFF -> {
                binding.tvTimer?.beGone()
                binding.timerMenu.tvTimerOff?.setTextColor(Color.parseColor("#fad551"))
                binding.timerMenu.tvTimer3?.setTextColor(Color.WHITE)
                binding.timerMenu.tvTimer10?.setTextColor(Color.WHITE)
            }
            TimerMode.TIMER_3 -> {
                binding.tvTimer?.text = "3s"
                if (isPhotoMode()) binding.tvTimer.beVisible()
                binding.timerMenu.tvTimer3?.setTextColor(Color.parseColor("#fad551"))
                binding.timerMenu.tvTimerOff?.setTextColor(Color.WHITE)
                binding.timerMenu.tvTimer10?.setTextColor(Color.WHITE)
            }
            else -> {
                binding.tvTimer?.text = "10s"
                if (isPhotoMode()) binding.tvTimer?.beVisible()
                binding.timerMenu.tvTimer10?.setTextColor(Color.parseColor("#fad551"))
                binding.timerMenu.tvTimerOff?.setTextColor(Color.WHITE)
                binding.timerMenu.tvTimer3?.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Both accessors are called from the IO coroutine in onMediaSaved, inside the savedImagesMutex
     * lock.
     */
    fun shouldCheckSavedImages() = checkSavedImages

    fun setCheckSavedImages(value: Boolean) {
        checkSavedImages = value
    }

    /**
     * Nanoseconds are truncated to whole seconds, so 2 500 000 000 ns shows as 2.
     */
    override fun onVideoDurationChanged(durationNanos: Long) {
        val seconds = TimeUnit.NANOSECONDS.toSeconds(durationNanos).toInt()
        binding.videoRecCurrTimer?.text = formatRecordingTime(seconds, true)
        binding.videoRecCurrTimer?.setBackgroundResource(R.drawable.background_radius2)
        binding.videoRecTimer2?.text = seconds.toDurationText()
        binding.videoRecTimer2?.setBackgroundResource(R.drawable.background_radius2_alpha)
        binding.videoRecTimer3?.text = seconds.toDurationText()
        binding.videoRecTimer3?.setBackgroundResource(R.drawable.background_radius2_alpha)
    }

    /**
     * Undoes onVideoRecordingStarted and resets the timer labels to zero, with background color 0,
     * which is transparent.
     */
    override fun onVideoRecordingStopped() {
        binding.cameraModeHolder?.beVisible()
        binding.toggleCamera?.beEnabled()
        binding.lastPhotoVideoPreview?.beEnabled()
        binding.videoRecCurrTimer?.text = formatRecordingTime(0, true)
        binding.videoRecCurrTimer?.setBackgroundColor(0)
        binding.videoRecTimer2?.text = 0.toDurationText()
        binding.videoRecTimer2?.setBackgroundColor(0)
        binding.videoRecTimer3?.text = 0.toDurationText()
        binding.videoRecTimer3?.setBackgroundColor(0)
        binding.shutter?.isSelected = false
        binding.tvHD?.isEnabled = true
    }

    override fun onFocusCamera(x: Float, y: Float, tapToFocus: Boolean) =
        mFocusCircleView.drawFocusCircle(x, y, tapToFocus)

    override fun displaySelectedResolution(resolutionOption: ResolutionOption) {
        resolutionOption.title
    }

    /**
     * Shows the resolution dialog and passes onSelect through unchanged; nothing shows when there
     * is no activity.
     */
    override fun showResolutionOptions(
        selectedResolution: ResolutionOption,
        resolutions: List<ResolutionOption>,
        isPhotoCapture: Boolean,
        isFrontCamera: Boolean,
        onSelect: (Int, Boolean) -> Unit
    ) {
        activity?.let {
            showResolutionDialog(
                it,
                selectedResolution,
                resolutions,
                isPhotoCapture,
                isFrontCamera,
                onSelect
            )
        }
    }

    /**
     * The link pill and its text appear only for URL results. The box is drawn around the reported
     * bounds, or cleared when there are none.
     */
    private fun showQrOverlay(result: QrResult) {
        try {
            binding.qrOverlay.qrOverlayRoot.beVisible()
            binding.qrOverlay.btnQrActions.beVisible()

            // Keep the QR panel and the top bar above the preview.
            binding.qrOverlay.root.bringToFront()
            binding.layoutTop.bringToFront()

            val isUrl = result.type == QrType.URL
            binding.qrOverlay.qrLinkPill.beVisibleIf(isUrl)

            if (isUrl) binding.qrOverlay.tvQrLink.text = result.text

            val rect = result.bounds
            if (rect != null) {
                binding.qrBoxView.setBox(rect)
            } else {
                binding.qrBoxView.clearBox()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A tap during a countdown cancels it. In photo mode a tap captures at once when the timer is
     * OFF and starts a countdown otherwise. In video mode it toggles recording after code 4 is
     * granted, and falls back to the photo tab when code 4 is refused.
     */
    private fun takePicture() {
        if (countDownTimer != null) {
            cancelCountdown()
        } else if (isPhotoMode()) {
            val timerMode = requireActivity().config.timerMode
            if (timerMode == TimerMode.OFF) {
                cameraController?.takePicture()
            } else {
                startCountdown(timerMode)
            }
        } else {
            requestPermissionThen(4) { granted ->
                if (granted) {
                    try {
                        cameraController?.toggleRecording()
                    } catch (e: Exception) {
                    }
                } else {
                    activity?.toast(R.string.no_audio_permissions)
                    selectPhotoTab()
                }
            }
        }
    }

    /**
     * Ticks once per second for the timer's millisInFuture. The onFinish handler resets the views
     * through cancelCountdown before it asks for the picture. shouldPlayBeep is captured by the
     * timer, so the final beep fires once and ends all later sounds.
     */
    private fun startCountdown(timerMode: TimerMode) {
        disableSideButtons()
        binding.shutter.setImageState(intArrayOf(R.attr.state_timer_cancel), true)
        binding.timerText.beVisible()

        var shouldPlayBeep = true
        countDownTimer = object : CountDownTimer(timerMode.millisInFuture, 1000L) {
            override fun onFinish() {
                cancelCountdown()
                cameraController?.takePicture()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds are rounded up, so the label never reaches 0.
                // For example 3000 ms and 2400 ms left show 3 and 900 ms left shows 1.
                val secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished + 999L)
                binding.timerText.text = secondsLeft.toString()

                if (shouldPlayBeep) {
                    if (activity!!.config.timerSoundEnabled) {
                        // The final beep plays once during the last two seconds.
                        if (millisUntilFinished <= 2001L) {
                            getCountdownBeeper()?.playFinalBeep()
                            shouldPlayBeep = false
                        } else {
                            // Ticks with more than 2001 ms left play the normal tick sound, and
                            // only when timerSoundEnabled is on.
                            getCountdownBeeper()?.playTick()
                        }
                    }
                }
            }
        }.start()
    }

    /**
     * Stops the beeper and clears the timer. The views are restored only when a countdown was
     * actually running, so a call with no countdown leaves them as they are.
     */
    fun cancelCountdown() {
        val counting = countDownTimer != null
        countdownBeeper?.stop()
        countDownTimer?.cancel()
        countDownTimer = null
        if (counting) resetCaptureUi()
    }

    fun getCountdownBeeper() = countdownBeeper

    /**
     * Turns shutter clicks, preview input and camera toggle clicks on or off together.
     */
    private fun updateShutterState(enabled: Boolean) {
        binding.shutter?.isClickable = enabled
        binding.previewView?.isEnabled = enabled
        binding.toggleCamera?.isClickable = enabled
    }
}
