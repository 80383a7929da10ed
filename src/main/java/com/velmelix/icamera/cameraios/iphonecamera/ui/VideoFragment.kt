/*
 * Lists device media in a three-column grid and lets the user page through, open, edit or delete
 * the chosen item. onViewCreated chooses the first list: MediaStore images through loadImages, or
 * MediaStore videos through loadVideos. The tab buttons switch to loadVideos or loadPhotos, and
 * showVideos records which loader last ran so that a delete can reload the same list. Each image
 * loader sets items and rebuilds the pager. Tapping a grid cell moves the pager to that index and
 * reveals the action bars. Camera, gallery, back and photo/video buttons may first show the host
 * activity's ad-loading overlay, then navigate after a fixed delay.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import adapters.ImageAdapter
import adapters.ImagePagerAdapter
import adapters.VideoAdapter
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import databinding.FragmentVideoBinding
import dialogs.ConfirmDialog
import extensions.AdsBottomSheet
import extensions.AppPrefs
import helpers.DeviceUtils
import helpers.FileOpener
import helpers.ViewVisibility
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.VideoLocal
import res.R
import sdk.SdkUtils
import utils.AdState
import utils.ViewExt

/**
 * Screen with a three-column media grid and a pager over `items`. `onViewCreated` calls
 * `loadImages` when `AdState.isOpenedFromPhotos()` is true and `loadVideos` otherwise. Tapping a grid cell
 * moves the pager to that index and shows the action bars.
 */
class VideoFragment : Fragment() {

    /**
     * Backing field for the view binding. It is set in onCreateView and cleared in onDestroyView,
     * so delayed callbacks and coroutines read it directly to find out whether the view still
     * exists.
     */
    private var _binding: FragmentVideoBinding? = null
    /**
     * Throws if read while _binding is null, so use it only while the view is alive.
     */
    private val binding get() = _binding!!
    /**
     * The list that the pager shows and that onPageSelected indexes. Only loadImages and
     * loadPhotos replace it, so after loadVideos it still holds the last image list.
     */
    var items: List<ImageLocal> = ArrayList()

    private val adapter = ImagePagerAdapter()
    var adView: AdView? = null
    /**
     * Set only by loadImages, to the size of the list it loaded.
     */
    var itemCount = 0
    /**
     * Path of the page last selected in the pager, or the text "null" when DeviceUtils found no
     * path for its URI.
     */
    var currentPath = ""
    /**
     * Grid index last tapped, which is passed to the pager without animation.
     */
    var currentIndex = 0
    /**
     * Counts calls to onResume so that the first resume, which follows onViewCreated's own load,
     * does not load the videos a second time.
     */
    private var resumeCount = 0

    /** Null while the grid holds the image files that `onViewCreated` loaded and no tab has been picked. */
    private var showVideos: Boolean? = true
    private var deleteCallback: ((Boolean) -> Unit)? = null
    /**
     * Request code passed to startIntentSenderForResult for the delete request and matched again
     * in onActivityResult.
     */
    private val DELETE_REQUEST_CODE = 300

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentVideoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The banner is destroyed before the binding is dropped, while its container still exists.
        adView?.destroy()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        AdState.setAdClicked(false)
        // A count of 2 or more means the user returned to a screen that had already loaded, so the
        // video list is read again to pick up changes made elsewhere.
        resumeCount++
        if (resumeCount > 1 && !AdState.isOpenedFromPhotos()) {
            loadVideos()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AdState.setViewCreatedFlag(false)

        val appPrefs = AppPrefs.get(requireActivity())
        val isTopVisible = binding.rlTop?.let { ViewExt.isViewVisible(it) } ?: false
        // The banner is built only when an ad is ready and the top bar is visible. Otherwise the
        // ad label and container are removed from layout, and the bottom spacer keeps its space
        // but is hidden.
        if (appPrefs.isAdReady() && isTopVisible) {
            setupBannerAd()
        } else {
            binding.tvAdLabel?.let { ViewVisibility.gone(binding.tvAdLabel) }
            binding.adContainer?.let { ViewVisibility.gone(binding.adContainer) }
            binding.viewBottom?.let { ViewVisibility.invisible(binding.viewBottom) }
        }

        // Opened from photos, the grid starts with MediaStore images and showVideos becomes null,
        // so a later delete reloads through loadImages. Otherwise showVideos stays true and the
        // video list is loaded.
        if (AdState.isOpenedFromPhotos()) {
            showVideos = null
            binding.ivPhotoVideo.setImageResource(R.drawable.iv_video)
            loadImages()
        } else {
            Log.i("dasdasdasdxxxxxxxxxxx", "vao")
            binding.ivPhotoVideo.setImageResource(R.drawable.iv_image)
            binding.bgRecent?.let { ViewVisibility.invisible(binding.bgRecent) }
            loadVideos()
        }

        // Installs the cutout and navigation-bar margins, which are applied when the root next
        // receives window insets.
        setupInsets()

        // Registered with the view as lifecycle owner, so the callback is removed with the view and
        // a view made again after a return adds no second one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            val isAdEnabled = AppPrefs.get(requireContext()).isAdEnabled()
            if (isAdEnabled && AppPrefs.get(requireContext()).isAdReady()) {
                val host = activity as MainActivity
                host.showAdLoading()
                // The loading overlay stays for 500 ms, then navigation follows 110 ms after it is
                // hidden, about 610 ms after the press. The camera and gallery buttons below use
                // the same timing. The overlay is hidden through the activity of the press, which
                // this fragment may have left by then (a second press, after the first has left).
                Handler(Looper.getMainLooper()).postDelayed({
                    host.hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        navigateToCamera()
                    }, 110)
                }, 500)
            } else {
                navigateToCamera()
            }

        }

        // The camera button and the gallery label below do the same thing as back: an optional
        // overlay, then navigateToCamera. The 500 ms debounce keeps rapid taps from stacking more
        // navigations.
        binding.ivCamera?.let { ViewExt.clickDebounced(it, 500L) {
            if (AppPrefs.get(requireContext()).isAdEnabled() && AppPrefs.get(
                    requireContext()
                ).isAdReady()
            ) {
                val host = activity as MainActivity
                host.showAdLoading()
                Handler(Looper.getMainLooper()).postDelayed({
                    host.hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        navigateToCamera()
                    }, 110)
                }, 500)
            } else {
                navigateToCamera()
            }
        } }

        binding.tvGallery?.let { ViewExt.clickDebounced(it, 500L) {
            if (AppPrefs.get(requireContext()).isAdEnabled() && AppPrefs.get(
                    requireContext()
                ).isAdReady()
            ) {
                val host = activity as MainActivity
                host.showAdLoading()
                Handler(Looper.getMainLooper()).postDelayed({
                    host.hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        navigateToCamera()
                    }, 110)
                }, 500)
            } else {
                navigateToCamera()
            }
        } }

        // Wires the video and image tabs and the photo/video toggle.
        setupTabListeners()
    }

    // ─── Ad sheet ─────────────────────────────────────────────────────────────

    private fun maybeShowAdsSheet() {
        // Clears the showing-ad flag for premium users, for users who have opened the app more
        // than 3 times, or when no ad is ready. For example, an open count of 4 clears it. The
        // bottom sheet appears only when the banner container is still visible and AdState reports
        // an ad as loaded.
        val context = context
        if (context != null && (AppPrefs.get(context).isPremium() || AppPrefs.get(context).getOpenCount() > 3 || !AppPrefs.get(
                context
            ).isAdReady())
        ) AdState.setShowingAd(false)
        val container = _binding?.adContainer
        if (container != null && ViewExt.isViewVisible(container) && AdState.isAdLoaded() && _binding != null) {
            AdsBottomSheet().show(parentFragmentManager, "MyAdsBottomSheet")
        }
    }

    // ─── ViewPager ────────────────────────────────────────────────────────────

    private fun setupViewPager() {
        // Hands the current items to the pager adapter. Call it after items is replaced, as both
        // image loaders do.
        adapter.setItems(items)
        binding.viewPager?.apply {
            this.adapter = this@VideoFragment.adapter
            // Keeps one page built on each side of the current page.
            this.offscreenPageLimit = 1
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }


                // Each selection parses the page's URI, resolves it to a file path, and rebinds
                // the edit and delete buttons to that position. The buttons therefore always act
                // on the page last selected. Any failure, such as a bad index or a URI that cannot
                // be parsed, leaves the buttons as they were.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    activity?.let { act ->
                        try {
                            val appContext = act.applicationContext
                            val uri = Uri.parse(items[position].uri)
                            val path = DeviceUtils.getFilePath(appContext, uri)
                            currentPath = path.toString()
                            // Edit opens the resolved path only when DeviceUtils found one. With
                            // no path, the tap does nothing.
                            ViewExt.clickDebounced(binding.tvEdit) {
                                if (path != null) {
                                    FileOpener.openPath(
                                        act, path, false, "com.velmelix.icamera.cameraios.iphonecamera"
                                    )
                                }
                            }
                            // The delete tap reads items again at the captured position, so it
                            // works on the list that is current when it is tapped.
                            ViewExt.clickDebounced(binding.ivDelete) {
                                try {
                                    deleteImage(items[position])
                                } catch (_: Exception) {}
                            }
                        } catch (_: Exception) {}
                    }
                }
            })
        }
    }

    /**
     * Builds an anchored adaptive banner for the current activity, sizes the container to match,
     * and starts the load. Nothing happens if the fragment is detached.
     */
    private fun setupBannerAd() {
        val activity = activity ?: return
        adView = AdView(activity).apply {
            setAdSize(getAdaptiveAdSize())
            // The container gets the banner's exact pixel width and height, so the layout keeps
            // that space while the request is in flight.
            binding.adContainer?.let { container ->
                val params = container.layoutParams
                params.width = getAdaptiveAdSize().getWidthInPixels(container.context)
                params.height = getAdaptiveAdSize().getHeightInPixels(container.context)
                container.layoutParams = params
            }
            adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
            val adRequest = AdRequest.Builder().build()
            loadAd(adRequest)

            adListener = object : AdListener() {

                // On failure the optional ads sheet is offered, and the banner area is collapsed
                // in the same way as when no ad was ready. Going through _binding makes this a
                // no-op if the view is already gone.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    maybeShowAdsSheet()
                    _binding?.tvAdLabel?.let { ViewVisibility.gone(it) }
                    _binding?.adContainer?.let { ViewVisibility.gone(it) }
                    _binding?.viewBottom?.let { ViewVisibility.invisible(it) }
                }

                // The container is cleared first, so a banner that loads again is never added
                // twice.
                override fun onAdLoaded() {
                    _binding?.adContainer?.removeAllViews()
                    _binding?.adContainer?.addView(adView)
                }

                // The clicked flag is reset to false in onResume, so it marks only a click made
                // since the user last returned.
                override fun onAdClicked() {
                    AdState.setAdClicked(true)
                }
            }
        }
    }

    /**
     * The banner width in dp comes from the container's measured width, or from the full screen
     * width when the container has not been laid out yet.
     */
    private fun getAdaptiveAdSize(): AdSize {
        val display = requireActivity().windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = binding.adContainer?.width?.toFloat() ?: 0f
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Converts pixels to dp. For example, 1080 px at a density of 2.625 gives 411.43,
        // truncated to 411 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireActivity(), adWidth)
    }

    /**
     * Queries the Files table for image rows on the IO dispatcher. It then switches to the main
     * thread to sort, publish items, build the grid on rvImages and rebuild the pager. It returns
     * at once if the fragment has no activity.
     */
    fun loadImages() {
        val act = activity ?: return
        val images = ArrayList<ImageLocal>()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val projection = arrayOf(
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.RELATIVE_PATH,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID
            )
            // Each item URI is built from this same Files URI plus the row ID.
            val queryUri = MediaStore.Files.getContentUri("external")
            val cursor = act.contentResolver.query(
                queryUri, projection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                null, null
            )
            // A null cursor or a cursor with no rows leaves the list empty, and the grid is still
            // rebuilt below.
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))
                        // A row whose display name is null throws here and is skipped by the catch
                        // around the row.
                        val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))!!
                        // Builds the path from the row's relative path. For example, relative path
                        // "DCIM/Camera/" and name "a.jpg" give "sdcard/DCIM/Camera/a.jpg", which
                        // is used for the time, existence and size checks.
                        val pathFull = "sdcard/" +
                                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)) +
                                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))

                        val pathUri = Uri.withAppendedPath(queryUri, "" + id)
                        val bucketIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                        val bucketId = cursor.getLong(bucketIdIndex)
                        val lastModified = File(pathFull).lastModified()

                        // Only files that exist and are larger than 5000 bytes are listed
                        if (File(pathFull).exists() && File(pathFull).length() > 5000) {
                            images.add(
                                ImageLocal(
                                    id.toInt(), bucketId, name, pathUri.toString(), pathFull,
                                    lastModified
                                )
                            )
                        }
                    } catch (_: Exception) {}
                }
            }
            cursor?.close()
            withContext(Dispatchers.Main) {
                // Newest first by timeCreated. The list is copied into a new mutable list, so the
                // adapters never share the background thread's list.
                items = images.sortedByDescending { it.timeCreated }.toMutableList()
                itemCount = items.size

                // Tapping a cell jumps the pager straight to that index. When ads are enabled and
                // ready, the action bars and delete button appear only after the overlay delay.
                // The check on _binding skips that work if the view was destroyed in the meantime.
                val gridAdapter = ImageAdapter(items) { index, _ ->
                    currentIndex = index
                    binding.viewPager?.setCurrentItem(currentIndex, false)
                    val isAdEnabled = AppPrefs.get(requireContext()).isAdEnabled()
                    if (isAdEnabled && AppPrefs.get(requireContext()).isAdReady()) {
                        val host = activity as MainActivity
                        host.showAdLoading()
                        Handler(Looper.getMainLooper()).postDelayed({
                            host.hideAdLoading()
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (_binding == null) return@postDelayed
                                binding.rlActions?.let { ViewVisibility.visible(it) }
                                binding.rlBottom?.let { ViewVisibility.visible(it) }
                                binding.bgRecent?.let { ViewVisibility.invisible(it) }
                                binding.ivDelete?.let { ViewVisibility.visible(it) }
                            }, 110)
                        }, 500)
                    } else {
                        binding.rlActions?.let { ViewVisibility.visible(it) }
                        binding.rlBottom?.let { ViewVisibility.visible(it) }
                        binding.bgRecent?.let { ViewVisibility.invisible(it) }
                        binding.ivDelete?.let { ViewVisibility.visible(it) }
                    }
                }
                // This loader fills rvImages, the same view that loadVideos fills, so whichever
                // loader finishes last owns the grid.
                binding.rvImages?.layoutManager = GridLayoutManager(act, 3, GridLayoutManager.VERTICAL, false)
                binding.rvImages?.adapter = gridAdapter
                binding.tvEmpty?.let { ViewVisibility.gone(it) }
                setupViewPager()
            }
        }
    }

    /**
     * Reads the images stored in `AppPrefs`, newest `timeCreated` first, and fills `rvVideos`. The
     * scope is the view's, so the work is dropped when the view is destroyed.
     */
    fun loadPhotos() {
        val act = activity ?: return
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val photos = AppPrefs.getImages(act).sortedByDescending { it.timeCreated }.toMutableList()
            withContext(Dispatchers.Main) {
                items = photos
                // Same tap behaviour as in loadImages, except for the delete button.
                val gridAdapter = ImageAdapter(items) { index, _ ->
                    currentIndex = index
                    binding.viewPager?.setCurrentItem(currentIndex, false)
                    if (AppPrefs.get(requireContext()).isAdEnabled() && AppPrefs.get(requireContext()).isAdReady()) {
                        val host = activity as MainActivity
                        host.showAdLoading()
                        Handler(Looper.getMainLooper()).postDelayed({
                            host.hideAdLoading()
                            Handler(Looper.getMainLooper()).postDelayed({
                                if (_binding == null) return@postDelayed
                                binding.rlActions?.let { ViewVisibility.visible(it) }
                                binding.rlBottom?.let { ViewVisibility.visible(it) }
                                binding.bgRecent?.let { ViewVisibility.invisible(it) }
                                // The delete button shows only below Android R. From R onward it
                                // stays in whatever state it had before.
                                binding.ivDelete?.let { ViewVisibility.setVisible(it, !SdkUtils.isAtLeastR()) }
                            }, 110)
                        }, 500)
                    } else {
                        binding.rlActions?.let { ViewVisibility.visible(it) }
                        binding.rlBottom?.let { ViewVisibility.visible(it) }
                        binding.bgRecent?.let { ViewVisibility.invisible(it) }
                        binding.ivDelete?.let { ViewVisibility.setVisible(it, !SdkUtils.isAtLeastR()) }
                    }
                }
                // Stored photos go into rvVideos, which showImageTab makes visible while hiding
                // rvImages.
                binding.rvVideos?.layoutManager = GridLayoutManager(act, 3, GridLayoutManager.VERTICAL, false)
                binding.rvVideos?.adapter = gridAdapter
                binding.tvEmpty?.let { ViewVisibility.gone(it) }
                setupViewPager()
            }
        }
    }

    /**
     * Marks the photo list as shown, so a delete reloads through loadPhotos. It highlights the
     * image tab, swaps which grid is visible, and loads from AppPrefs.
     */
    private fun showImageTab() {
        showVideos = false
        binding.tabImage?.setBackgroundResource(R.drawable.background_white3)
        binding.tabVideo?.setBackgroundColor(Color.TRANSPARENT)
        binding.rvImages?.let { ViewVisibility.gone(it) }
        binding.rvVideos?.let { ViewVisibility.visible(it) }
        loadPhotos()
    }

    /**
     * Marks the video list as shown, highlights the video tab, shows rvImages and hides rvVideos,
     * then reloads the videos into rvImages.
     */
    private fun showVideoTab() {
        showVideos = true
        binding.tabVideo?.setBackgroundResource(R.drawable.background_white3)
        binding.tabImage?.setBackgroundColor(Color.TRANSPARENT)
        binding.rvImages?.let { ViewVisibility.visible(it) }
        binding.rvVideos?.let { ViewVisibility.gone(it) }
        loadVideos()
    }

    /**
     * Queries MediaStore videos on the IO dispatcher, newest DATE_ADDED first, and builds a
     * VideoAdapter on rvImages on the main thread. It changes neither items nor the pager.
     */
    private fun loadVideos() {
        val videoList = ArrayList<VideoLocal>()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The activity is read inside the coroutine, so a fragment that detached before the
            // coroutine started ends the work here.
            val act = activity ?: return@launch
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DATE_ADDED,
            )
            // The provider does the sorting, so the 500-row cap keeps the newest videos.
            val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
            try {
                // The IS_PENDING = 0 filter leaves out entries that are still being written. The
                // cursor is closed by use even if reading fails, and a failed query still falls
                // through to build an empty grid.
                act.contentResolver.query(
                    uri,
                    projection,
                    "${MediaStore.Video.Media.IS_PENDING}=0",
                    null,
                    sortOrder
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                    val nameCol =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                    val durationCol =
                        cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                    val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                    val albumCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)
                    val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
                    var count = 0
                    // At most 500 videos are listed
                    while (cursor.moveToNext() && count < 500) {
                        try {
                            val id = cursor.getLong(idCol)
                            val videoUri = ContentUris.withAppendedId(uri, id)
                            // Null display names, albums and artists become empty strings, so one
                            // incomplete row does not drop the video.
                            val displayName = cursor.getString(nameCol) ?: ""
                            val duration = cursor.getLong(durationCol)
                            val sizeBytes = cursor.getLong(sizeCol)
                            val album = cursor.getString(albumCol) ?: ""
                            val artist = cursor.getString(artistCol) ?: ""
                            // The same content URI string fills both of VideoLocal's URI fields.
                            videoList.add(
                                VideoLocal(
                                    id,
                                    displayName,
                                    duration,
                                    videoUri.toString(),
                                    videoUri.toString(),
                                    sizeBytes,
                                    artist,
                                    album,
                                )
                            )
                            count++
                        } catch (_: Exception) {
                        }
                    }
                }
            } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                // Skips the UI update when the fragment was removed while the query ran. The
                // binding is still read through _binding in case the view is gone.
                if (!isAdded) return@withContext
                activity?.let { host ->
                    val videoAdapter = VideoAdapter(videoList) { _, uriString ->
                        openMedia(uriString)
                    }
                    _binding?.rvImages?.layoutManager = GridLayoutManager(host, 3, GridLayoutManager.VERTICAL, false)
                    _binding?.rvImages?.adapter = videoAdapter
                    _binding?.tvEmpty?.let { ViewVisibility.gone(it) }
                }
            }
        }
    }

    private fun setupTabListeners() {
        // The tabs are throttled at 500 ms, while the photo/video toggle below is debounced. In
        // both cases a burst of taps starts at most one reload or navigation.
        binding.tabVideo?.let { ViewExt.clickThrottled(it, 500L) { showVideoTab() } }
        binding.tabImage?.let { ViewExt.clickThrottled(it, 500L) { showImageTab() } }
        binding.ivPhotoVideo?.let { ViewExt.clickDebounced(it, 500L) {
            if (AppPrefs.get(requireContext()).isAdEnabled() && AppPrefs.get(
                    requireContext()
                ).isAdReady()
            ) {
                val host = activity as MainActivity
                host.showAdLoading()
                Handler(Looper.getMainLooper()).postDelayed({
                    host.hideAdLoading()
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (_binding == null) return@postDelayed
                        // Navigates only while videoFragment is still the current destination.
                        // After a first tap has already left, that action is not available, and
                        // navigate would throw.
                        if (findNavController().currentDestination!!.id == R.id.videoFragment) {
                            findNavController().navigate(R.id.action_videoFragment_to_imageFragment)
                        }
                    }, 110)
                }, 500)
            } else {
                if (findNavController().currentDestination!!.id == R.id.videoFragment) {
                    findNavController().navigate(R.id.action_videoFragment_to_imageFragment)
                }
            }
        } }
    }

    private fun openMedia(filePath: String) {
        try {
            val uri = Uri.parse(filePath)
            if (filePath.startsWith("content:", ignoreCase = true)) {
                val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "video/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(viewIntent)
            } else {
                FileOpener.openPath(requireActivity(), filePath, false, "com.velmelix.icamera.cameraios.iphonecamera")
            }
        } catch (_: Exception) {}
    }

    private fun setupInsets() {
        val act = activity ?: return
        // Margins follow the display cutout in pixels. For example, a top inset of 80 puts rlTop
        // at 80, bgRecent at 90 and ivPhotoVideo at 62. With no cutout the toggle gets a margin of
        // -18.
        ViewCompat.setOnApplyWindowInsetsListener(binding.rootLayout) { _, windowInsets ->
            val topInset = windowInsets.displayCutout?.safeInsetTop ?: 0
            binding.rlTop.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = topInset
            }
            binding.bgRecent.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = topInset + 10
            }
            binding.ivPhotoVideo.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = topInset - 18
            }
            // The bottom spacer sits above the cutout inset plus the navigation-bar height plus 5
            // px.
            val bottomInset = windowInsets.displayCutout?.safeInsetBottom ?: 0
            binding.viewBottom.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = bottomInset + DeviceUtils.getNavigationBarHeight(act) + 5
            }
            // The insets are consumed here, so child views do not receive them again.
            WindowInsetsCompat.CONSUMED
        }
    }

    // ─── Camera navigation ────────────────────────────────────────────────────

    private fun navigateToCamera() {
        // While an ad is flagged as showing, only the top entry is popped. Otherwise the stack is
        // popped back to cameraFragment, which stays on top. Navigation errors are swallowed.
        try {
            if (AdState.isShowingAd()) {
                findNavController().popBackStack()
            } else {
                findNavController().popBackStack(R.id.cameraFragment, false)
            }
        } catch (_: Exception) {}
    }
    // ─── Activity Result (sau xoá) ────────────────────────────────────────────

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed system delete dialog, from Android R onward, reloads the list. A
        // cancelled dialog leaves the screen unchanged.
        if (requestCode == DELETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Runs the same reload and bar reset as refreshAfterDelete, chosen by which loader
            // showVideos marks as shown.
            when (showVideos) { null -> loadImages(); true -> loadVideos(); false -> loadPhotos() }
            binding.rlBottom?.let { ViewVisibility.gone(binding.rlBottom) }
            binding.rlActions?.let { ViewVisibility.gone(binding.rlActions) }
            binding.bgRecent?.let { ViewVisibility.visible(binding.bgRecent) }
        }
    }

    /**
     * From Android R onward, asks MediaStore for a system confirmation dialog, and the outcome
     * arrives in onActivityResult under DELETE_REQUEST_CODE. Errors while building or starting the
     * request are swallowed.
     */
    fun requestDelete(uris: List<Uri>, callback: (Boolean) -> Unit) {
        if (SdkUtils.isAtLeastR()) {
            deleteCallback = callback
            try {
                // createDeleteRequest exists only on Android R and later, which is why it sits
                // behind the version check.
                val pendingIntent = MediaStore.createDeleteRequest(requireActivity().contentResolver, uris)
                startIntentSenderForResult(
                    pendingIntent.intentSender,
                    DELETE_REQUEST_CODE, null, 0, 0, 0, null
                )
            } catch (_: Exception) {}
        } else {
            // Below Android R no request is made, and the callback is told at once that nothing
            // was deleted.
            callback(false)
        }
    }

    /**
     * The delete always targets the Images table by the item's numeric ID. From Android R onward
     * it goes through the system request. Earlier versions ask in an in-app ConfirmDialog and then
     * delete directly.
     */
    private fun deleteImage(image: ImageLocal) {
        val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        if (SdkUtils.isAtLeastR()) {
            val uris = arrayListOf(ContentUris.withAppendedId(contentUri, image.id.toLong()))
            // The callback is empty because the reload happens in onActivityResult.
            requestDelete(uris) {}
            return
        }
        // Below Android R, nothing is asked or deleted if the fragment has no activity.
        activity?.let { act ->
            val message = getString(shared.R.string.are_you_sure_delete)
            ConfirmDialog(act, message) {
                deleteFromMediaStore(image, act, contentUri)
            }
        }
    }

    /**
     * Deletes the single row whose _ID matches the image, then schedules the screen refresh. Any
     * exception from the delete skips the refresh.
     */
    private fun deleteFromMediaStore(image: ImageLocal, activity: FragmentActivity, contentUri: Uri) {
        try {
            val selection = "${MediaStore.Images.Media._ID} = ?"
            val selectionArgs = arrayOf(image.id.toString())
            activity.contentResolver?.delete(contentUri, selection, selectionArgs)
            // Waits 50 ms before the refresh, which reloads the current list and resets the bars.
            Handler(Looper.getMainLooper()).postDelayed({
                refreshAfterDelete()
            }, 50)
        } catch (_: Exception) {}
    }

    // ─── Unified refresh sau xoá ──────────────────────────────────────────────

    private fun refreshAfterDelete() {
        // Reloads the list that `showVideos` marks as shown, then hides the action bars and shows
        // the recent background again.
        when (showVideos) { null -> loadImages(); true -> loadVideos(); false -> loadPhotos() }
        // Hiding both action bars returns the screen to the plain grid, as before any cell was
        // tapped.
        binding.rlBottom?.let { ViewVisibility.gone(binding.rlBottom) }
        binding.rlActions?.let { ViewVisibility.gone(binding.rlActions) }
        binding.bgRecent?.let { ViewVisibility.visible(binding.bgRecent) }
    }

    companion object

}
