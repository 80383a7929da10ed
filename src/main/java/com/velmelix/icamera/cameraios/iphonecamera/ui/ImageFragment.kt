/*
 * Shows a gallery screen with two thumbnail grids: rvPhotos, filled by a MediaStore image query
 * (or by a MediaStore video query), and rvVideos, filled from PrefsHelper.getAllImages. Both image
 * grids feed the shared items list into one ViewPager2 preview that opens over the grid when a
 * thumbnail is tapped, sometimes only after an interstitial shown through MainActivity and a 500
 * ms then 110 ms delay chain. When prefs allow, a banner is loaded into llAds; if it fails, the ad
 * area is hidden and MyAdsBottomSheet may be offered. Deletion uses a system delete request on
 * Android R and later, or a confirm dialog and ContentResolver.delete before that, and then
 * reloads whichever grid isPhotoGrid selects. The binding exists only between onCreateView and
 * onDestroyView, so asynchronous callbacks read _binding and drop their work when it is null.
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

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
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.databinding.FragmentImageBinding
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import adapters.ImageGridAdapter
import adapters.ImagePagerAdapter
import adapters.VideoGridAdapter
import constants.isRPlus
import dialogs.AlertHelper
import extensions.beGone
import extensions.beInvisible
import extensions.beVisible
import extensions.beVisibleIf
import extensions.getRealPath
import extensions.isVisible
import extensions.navBarHeight
import extensions.openPath
import helpers.MyAdsBottomSheet
import helpers.PrefsHelper
import models.VideoItem
import utils.AdManager
import utils.isShowing
import utils.setOnDebounceClick
import utils.setOnSafeClick
import utils.setOnSingleClick

class ImageFragment : Fragment() {
    /**
     * Passed to startIntentSenderForResult; onActivityResult reacts only to results that carry
     * this code together with RESULT_OK.
     */
    private val REQUEST_CODE = 300
    /**
     * Index into items of the thumbnail last tapped; the pager jumps to it without animation
     * before the preview opens.
     */
    var currentPosition = 0
    /**
     * Set to items.size only by loadImages; loadGallery leaves it as it was.
     */
    var pageCount = 0
    var currentPath = ""
    /**
     * True while rvPhotos (filled by loadImages) is the visible grid and false while rvVideos
     * (filled by loadGallery) is. It decides which loader runs after a delete and which swipe
     * direction has an effect.
     */
    var isPhotoGrid = false
        private set
    /**
     * Backs both the grid built last and the pager, and is replaced wholesale on every load, so
     * pager positions always index the newest list.
     */
    var items: List<ImageLocal> = ArrayList()
    /**
     * One pager adapter for the fragment's whole life; setupViewPager resubmits items to it on
     * every load.
     */
    private val adapter = ImagePagerAdapter()
    /**
     * Holds the callback given to requestDelete on Android R and later.
     */
    private var deleteCallback: ((Boolean) -> Unit)? = null
    /**
     * Nulled in onDestroyView; after that the binding getter throws, so code that can run late
     * goes through _binding instead.
     */
    private var _binding: FragmentImageBinding? = null
    /**
     * Passed to PrefsHelper.getAllImages. It is true for the first gallery load, after
     * onDestroyView and before a pager delete, and it is cleared after each gallery load.
     */
    var refreshGallery = true
    val binding: FragmentImageBinding get() = _binding!!
    /**
     * The AdView created last by either banner loader; onDestroyView destroys it.
     */
    var adView: AdView? = null
        private set
    /**
     * Lets an empty gallery switch to the photo grid only once per fragment instance.
     */
    var retryCount = 0
    /**
     * Counts onResume calls so the first resume, which directly follows onViewCreated, does not
     * load videos a second time.
     */
    private var resumeCount = 0

    /**
     * Works out the anchored adaptive banner size from a width in dp: llAds' own width once laid
     * out, otherwise the full display width. Example: 1080 px at density 2.75 gives 392.7,
     * truncated to 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = requireActivity().windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = binding.llAds.width.toFloat()
        // Before its first layout pass llAds reports width 0, so the display width is used
        // instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            requireActivity(),
            adWidth
        )
    }

    /**
     * Creates a fresh AdView and sizes llAds to the ad's pixel size, so the space is reserved
     * before the ad arrives. On load the ad replaces whatever llAds held. On failure the label,
     * the container and the bottom spacer are hidden, and maybeShowAdSheet decides on the fallback
     * sheet. Does nothing if the fragment is not attached to an activity.
     */
    private fun loadBannerAd() {
        val activity = activity ?: return
        adView = AdView(activity)
        adView!!.setAdSize(getAdSize())

        // getAdSize is evaluated again for each dimension; each call reads llAds' current width.
        binding.llAds?.let { llAds ->
            llAds.layoutParams = llAds.layoutParams.apply {
                width = getAdSize().getWidthInPixels(llAds.context)
                height = getAdSize().getHeightInPixels(llAds.context)
            }
        }

        adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        adView!!.loadAd(AdRequest.Builder().build())

        // Every callback goes through _binding because it may arrive after onDestroyView has
        // released the view.
        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                _binding?.llAds?.removeAllViews()
                _binding?.llAds?.addView(adView)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                maybeShowAdSheet()
                _binding?.tvAdLabel?.beGone()
                _binding?.llAds?.beGone()
                _binding?.viewBottom?.beInvisible()
            }

            override fun onAdOpened() {
            }

            override fun onAdClosed() {
            }

            override fun onAdImpression() {

            }

            // Records the click in AdManager; onResume sets the flag back to false.
            override fun onAdClicked() {
                AdManager.setAdClicked(true)
            }
        }
    }

    /**
     * Same flow as loadBannerAd, but the request carries an AdMobAdapter network-extras bundle
     * with "collapsible" set to "bottom". onViewCreated picks this loader when adCount() is above
     * 1.
     */
    fun loadCollapsibleBanner() {
        val activity = activity ?: return
        adView = AdView(activity)
        adView!!.setAdSize(getAdSize())

        val extras = Bundle()
        extras.putString("collapsible", "bottom")

        binding.llAds?.let { llAds ->
            llAds.layoutParams = llAds.layoutParams.apply {
                width = getAdSize().getWidthInPixels(llAds.context)
                height = getAdSize().getHeightInPixels(llAds.context)
            }
        }

        adView!!.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

        val request = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()

        adView!!.loadAd(request)

        adView!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
                _binding?.llAds?.removeAllViews()
                _binding?.llAds?.addView(adView)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                maybeShowAdSheet()
                _binding?.tvAdLabel?.beGone()
                _binding?.llAds?.beGone()
                _binding?.viewBottom?.beInvisible()
            }

            override fun onAdOpened() {
            }

            override fun onAdClosed() {
            }

            override fun onAdImpression() {

            }

            override fun onAdClicked() {
                AdManager.setAdClicked(true)
            }
        }
    }

    /**
     * tvPhotos switches to the photo grid and tvVideos to the gallery grid, each ignoring repeats
     * within 500 ms; both targets do nothing unless AdManager.isShowPhotos() is true. Also installs
     * the swipe detector on both grids, so it needs a live binding.
     */
    private fun setupClicks() {
        binding.tvPhotos?.setOnSingleClick(500L) {
            showPhotoGrid()
        }
        binding.tvVideos?.setOnSingleClick(500L) {
            showGalleryGrid()
        }
        binding.ivPhotoVideo?.setOnSafeClick(500L) {
            onPhotoVideoClick()
        }
        setupSwipeGesture()
    }

    /**
     * On first launch with interstitials allowed, asks MainActivity to show the interstitial, then
     * hides its loading state after 500 ms and calls goBack 110 ms later, about 610 ms in all.
     * Otherwise goBack runs at once.
     */
    private fun handleBackPressed() {
        if (PrefsHelper.get(requireContext()).isFirstLaunch() && PrefsHelper.get(requireContext()).shouldShowInterstitial()) {
            (activity as MainActivity).showInterstitialAd()
            Handler(Looper.getMainLooper()).postDelayed({
                afterBackPressedAd()
            }, 500)
        } else {
            goBack()
        }
    }

    /**
     * Second step of the back delay chain: hides MainActivity's loading state, then waits another
     * 110 ms before goBack.
     */
    private fun afterBackPressedAd() {
        if (_binding == null) return
        (activity as MainActivity).hideLoading()
        Handler(Looper.getMainLooper()).postDelayed({
            goBack()
        }, 110)
    }

    /**
     * Same interstitial gate as handleBackPressed; both branches end in goBack, directly or
     * through afterCameraClickAd.
     */
    private fun onCameraClick() {
        if (PrefsHelper.get(requireContext()).isFirstLaunch() && PrefsHelper.get(requireContext()).shouldShowInterstitial()) {
            (activity as MainActivity).showInterstitialAd()
            Handler(Looper.getMainLooper()).postDelayed({
                afterCameraClickAd()
            }, 500)
        } else {
            goBack()
        }
    }

    /**
     * Same interstitial gate; both branches end in goBack, directly or through afterVideoClickAd.
     */
    private fun onVideoClick() {
        if (PrefsHelper.get(requireContext()).isFirstLaunch() && PrefsHelper.get(requireContext()).shouldShowInterstitial()) {
            (activity as MainActivity).showInterstitialAd()
            Handler(Looper.getMainLooper()).postDelayed({
                afterVideoClickAd()
            }, 500)
        } else {
            goBack()
        }
    }

    private fun afterVideoClickAd() {
        if (_binding == null) return
        (activity as MainActivity).hideLoading()
        Handler(Looper.getMainLooper()).postDelayed({
            goBack()
        }, 110)
    }

    private fun afterCameraClickAd() {
        if (_binding == null) return
        (activity as MainActivity).hideLoading()
        Handler(Looper.getMainLooper()).postDelayed({
            goBack()
        }, 110)
    }

    /**
     * Opens videoFragment, behind the interstitial gate when it applies. The destination check
     * means a second quick tap, arriving after navigation already left imageFragment, does not try
     * an action the new destination may not define.
     */
    private fun onPhotoVideoClick() {
        if (PrefsHelper.get(requireContext()).isFirstLaunch() && PrefsHelper.get(requireContext()).shouldShowInterstitial()) {
            (activity as MainActivity).showInterstitialAd()
            Handler(Looper.getMainLooper()).postDelayed({
                afterPhotoVideoClickAd()
            }, 500)
            return
        }
        val navController = findNavController()
        if (navController.currentDestination!!.id == R.id.imageFragment) {
            navController.navigate(R.id.action_imageFragment_to_videoFragment)
        }
    }

    private fun afterPhotoVideoClickAd() {
        if (_binding == null) return
        (activity as MainActivity).hideLoading()
        Handler(Looper.getMainLooper()).postDelayed({
            onPhotoVideoClickInner()
        }, 110)
    }

    /**
     * Delayed form of the navigation in onPhotoVideoClick, reached after the 500 + 110 ms
     * interstitial chain; it repeats the same destination check.
     */
    private fun onPhotoVideoClickInner() {
        if (_binding == null) return
        val navController = findNavController()
        if (navController.currentDestination!!.id == R.id.imageFragment) {
            navController.navigate(R.id.action_imageFragment_to_videoFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentImageBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Receives the outcome of the system delete request started by requestDelete. On success it
     * reloads the grid that isPhotoGrid selects, closes the preview and restores the grid header
     * views; a cancelled request leaves the preview open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (isPhotoGrid) {
                loadImages()
            } else {
                loadGallery()
            }
            _binding?.rlPreview?.beGone()
            _binding?.rlPreviewBottom?.beGone()
            _binding?.bgRecent?.beVisible()
            _binding?.ivPhotoVideo?.beVisible()
        }
    }

    /**
     * Builds the item's content URI from its id, e.g. id 42 appended to EXTERNAL_CONTENT_URI. On R
     * and later the system shows its own confirmation and the result arrives in onActivityResult,
     * so no app dialog is shown. Before R an AlertHelper confirmation leads to deleteImageFile.
     */
    fun deleteImage(local: ImageLocal) {
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        if (isRPlus()) {
            val urisToModify = ArrayList<Uri>()
            val uri = ContentUris.withAppendedId(
                collection,
                local.id.toLong()
            )
            urisToModify.add(uri)
            requestDelete(urisToModify) { }
            return
        }
        activity?.let { act ->
            val message = getString(R.string.are_you_sure_delete)
            AlertHelper(act, message, confirmCallback = {
                deleteImageFile(local, act, collection)
            })
        }
    }

    /**
     * Deletes the row whose _id matches in the images collection, then refreshes the screen 50 ms
     * later. Any exception skips the refresh, so the screen stays as it was.
     */
    private fun deleteImageFile(local: ImageLocal, activity: FragmentActivity, uri: Uri) {
        try {
            val selectionArgs = arrayOf(local.id.toString())
            activity.contentResolver?.delete(uri, "_id = ?", selectionArgs)
            Handler(Looper.getMainLooper()).postDelayed({
                onImageDeleted()
            }, 50)
        } catch (_: Exception) {
        }
    }

    /**
     * Post-delete refresh for the pre-R path, mirroring what onActivityResult does after a system
     * delete.
     */
    private fun onImageDeleted() {
        if (isPhotoGrid) {
            loadImages()
        } else {
            loadGallery()
        }
        binding.rlPreview?.beGone()
        binding.rlPreviewBottom?.beGone()
        binding.bgRecent?.beVisible()
        binding.ivPhotoVideo?.beVisible()
    }

    /**
     * On R and later, stores the callback and launches the IntentSender from
     * MediaStore.createDeleteRequest under REQUEST_CODE; the result is routed to onActivityResult.
     * Before R the callback immediately receives false. Exceptions while building or launching the
     * request are swallowed.
     */
    fun requestDelete(uris: List<Uri>, callback: (Boolean) -> Unit) {
        if (isRPlus()) {
            deleteCallback = callback

            try {
                val intentSender = MediaStore.createDeleteRequest(requireActivity().contentResolver, uris).intentSender
                startIntentSenderForResult(
                    intentSender,
                    REQUEST_CODE,
                    null,
                    0,
                    0,
                    0,
                    null
                )
            } catch (e: Exception) {

            }
        } else {
            callback(false)
        }
    }

    /**
     * Queries non-pending images newest first on the IO dispatcher, keeps at most 500, and then
     * installs a 3-column grid in rvPhotos on the main thread and rebuilds the pager. It runs in
     * viewLifecycleOwner's scope, so it must be called while the view exists and is cancelled when
     * the view is destroyed.
     */
    fun loadImages() {
        val list = ArrayList<ImageLocal>()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val activity = activity ?: return@launch
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.BUCKET_ID
            )
            try {
                activity.contentResolver.query(
                    uri,
                    projection,
                    "${MediaStore.Images.Media.IS_PENDING}=0",
                    null,
                    "${MediaStore.Images.Media.DATE_ADDED} DESC"
                )?.use { cursor ->
                    val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val nameIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    val dateAddedIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                    val bucketIdIndex =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                    // Only the 500 newest images are read
                    var count = 0
                    // moveToNext is evaluated first, so the loop stops either at the cursor's end
                    // or once 500 rows have been kept. Rows that throw are skipped and not
                    // counted.
                    while (cursor.moveToNext() && count < 500) {
                        try {
                            val id = cursor.getLong(idIndex)
                            val name = cursor.getString(nameIndex) ?: ""
                            // DATE_ADDED is in seconds; multiplying by 1000 gives milliseconds,
                            // e.g. 1000 becomes 1000000.
                            val dateAdded = cursor.getLong(dateAddedIndex) * 1000L
                            val bucketId = cursor.getLong(bucketIdIndex)
                            val contentUri = ContentUris.withAppendedId(uri, id)
                            // Both URI fields of ImageLocal get the same content URI string.
                            list += ImageLocal(id.toInt(), bucketId, name, contentUri.toString(), contentUri.toString(), dateAdded)
                            count++
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}

            // items, pageCount and the adapters change together on the main thread; if the view
            // was destroyed meanwhile, _binding is null and the result is dropped.
            withContext(Dispatchers.Main) {
                _binding?.let { b ->
                    items = list
                    pageCount = items.size
                    val gridAdapter = ImageGridAdapter(items) { position, _ ->
                        onPhotoThumbnailClick(position, b)
                    }
                    b.rvPhotos?.layoutManager = GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false)
                    b.rvPhotos?.adapter = gridAdapter
                    b.tvEmpty?.beGone()
                    setupViewPager()
                }
            }
        }
    }

    /**
     * Moves the pager first so the preview opens on the tapped image. With the interstitial gate
     * the preview appears after 500 + 110 ms; otherwise it appears at once.
     */
    private fun onPhotoThumbnailClick(position: Int, b: FragmentImageBinding) {
        currentPosition = position
        b.viewPager?.setCurrentItem(currentPosition, false)
        if (PrefsHelper.get(requireContext()).isFirstLaunch() && PrefsHelper.get(requireContext()).shouldShowInterstitial()) {
            (activity as MainActivity).showInterstitialAd()
            Handler(Looper.getMainLooper()).postDelayed({
                if (_binding == null) return@postDelayed
                (activity as MainActivity).hideLoading()
                Handler(Looper.getMainLooper()).postDelayed({
                    showPhotoPreview(b)
                }, 110)
            }, 500)
            return
        }
        showPhotoPreview(b)
    }

    /**
     * Photo-grid preview: the delete button is always shown and ivPhotoVideo is hidden, unlike
     * showGalleryPreview.
     */
    private fun showPhotoPreview(b: FragmentImageBinding) {
        b.rlPreviewBottom?.beVisible()
        b.rlPreview?.beVisible()
        b.bgRecent?.beInvisible()
        b.ivDelete?.beVisible()
        b.ivPhotoVideo?.beGone()
    }

    /**
     * Loads images through PrefsHelper.getAllImages on the IO dispatcher, sorted by timeCreated
     * newest first, and clears refreshGallery so later calls pass false. On the main thread it installs
     * a 3-column grid in rvVideos and rebuilds the pager. Does nothing if the fragment has no
     * activity.
     */
    fun loadGallery() {
        activity?.let { act ->
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                val images = PrefsHelper.getAllImages(act, refreshGallery)
                    .sortedByDescending { it.timeCreated }
                    .toMutableList()
                refreshGallery = false
                withContext(Dispatchers.Main) {
                    _binding?.let { b ->
                        items = images
                        if (items.isEmpty() && retryCount == 0) {
                            // Incremented before the switch, so an empty gallery falls through to
                            // the photo grid only once. showPhotoGrid then starts
                            // loadImages, which later replaces items with the MediaStore list.
                            retryCount = retryCount + 1
                            showPhotoGrid()
                        }
                        val gridAdapter = ImageGridAdapter(items) { position, _ ->
                            onGalleryThumbnailClick(position, b)
                        }
                        b.rvVideos?.layoutManager = GridLayoutManager(act, 3, RecyclerView.VERTICAL, false)
                        b.rvVideos?.adapter = gridAdapter
                        b.tvEmpty?.beGone()
                        setupViewPager()
                    }
                }
            }
        }
    }

    /**
     * Same flow as onPhotoThumbnailClick, but it opens the gallery variant of the preview.
     */
    private fun onGalleryThumbnailClick(position: Int, b: FragmentImageBinding) {
        currentPosition = position
        b.viewPager?.setCurrentItem(currentPosition, false)
        if (PrefsHelper.get(requireContext()).isFirstLaunch() && PrefsHelper.get(requireContext()).shouldShowInterstitial()) {
            (activity as MainActivity).showInterstitialAd()
            Handler(Looper.getMainLooper()).postDelayed({
                if (_binding == null) return@postDelayed
                (activity as MainActivity).hideLoading()
                Handler(Looper.getMainLooper()).postDelayed({
                    showGalleryPreview(b)
                }, 110)
            }, 500)
            return
        }
        showGalleryPreview(b)
    }

    /**
     * Gallery preview: ivPhotoVideo stays as it is and the delete button is shown only below
     * Android R.
     */
    private fun showGalleryPreview(b: FragmentImageBinding) {
        b.rlPreviewBottom?.beVisible()
        b.rlPreview?.beVisible()
        b.bgRecent?.beInvisible()
        b.ivDelete?.beVisibleIf(!isRPlus())
    }

    /**
     * Queries non-pending videos newest first, keeping at most 500, and fills rvPhotos with a
     * 3-column VideoGridAdapter whose taps go to openMedia. It does not touch items or the pager,
     * so the image preview is unaffected.
     */
    fun loadVideos() {
        val list = ArrayList<VideoItem>()
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val activity = activity ?: return@launch
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DATE_ADDED
            )

            try {
                activity.contentResolver.query(
                    uri,
                    projection,
                    "${MediaStore.Video.Media.IS_PENDING}=0",
                    null,
                    "${MediaStore.Video.Media.DATE_ADDED} DESC"
                )?.use { cursor ->
                    val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                    val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                    val durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                    val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                    val albumIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)
                    val artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
                    // Only the 500 newest videos are read
                    var count = 0
                    while (cursor.moveToNext() && count < 500) {
                        try {
                            val id = cursor.getLong(idIndex)
                            val contentUri = ContentUris.withAppendedId(uri, id)
                            val name = cursor.getString(nameIndex) ?: ""
                            val duration = cursor.getLong(durationIndex)
                            // Arguments in order: id, name, duration, the content URI twice, size,
                            // artist and album, with null strings turned into empty ones.
                            list += VideoItem(id, name, duration, contentUri.toString(),
                                    contentUri.toString(), cursor.getLong(sizeIndex),
                                    cursor.getString(artistIndex) ?: "", cursor.getString(albumIndex) ?: ""
                                )
                            count++
                        } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {}

            withContext(Dispatchers.Main) {
                // Drops the result if the fragment was removed while the query ran, because
                // binding and requireActivity would throw then.
                if (!isAdded) return@withContext
                val videoAdapter = VideoGridAdapter(list) { _, path ->
                    openMedia(path)
                }
                binding.rvPhotos?.layoutManager = GridLayoutManager(requireActivity(), 3, RecyclerView.VERTICAL, false)
                binding.rvPhotos?.adapter = videoAdapter
                binding.tvEmpty?.beGone()
            }
        }
    }

    /**
     * Resubmits items to the shared adapter and keeps one page on each side alive. On each page
     * selection it resolves that item's real file path into currentPath and rebinds tvEdit to open
     * the path and ivDelete to delete that item, so both buttons always act on the page selected
     * last.
     */
    fun setupViewPager() {
        adapter.submit(items)
        _binding?.viewPager?.apply {
            adapter = this@ImageFragment.adapter
            offscreenPageLimit = 1
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    val activity = activity ?: return
                    try {
                        val applicationContext = activity.applicationContext
                        val uri = Uri.parse(items[position].uri)
                        val path = applicationContext.getRealPath(uri)
                        // If getRealPath returns null, currentPath becomes the string "null"
                        // through Kotlin's null-safe toString.
                        currentPath = path.toString()
                        binding.tvEdit.setOnDebounceClick {
                            openItem(path, activity)
                        }

                        binding.ivDelete.setOnDebounceClick {
                            deleteImageAt(position)
                        }
                    } catch (_: Exception) {
                    }
                }
            })
        }
    }

    fun openMedia(uri: String) {
        try {
            val newUri = Uri.parse(uri)
            if (uri.startsWith("content:", ignoreCase = true)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(newUri, "video/*")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
            } else {
                requireActivity().openPath(
                    uri,
                    false,
                    "com.velmelix.icamera.cameraios.iphonecamera"
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A null path, as getRealPath can return, is ignored.
     */
    private fun openItem(path: String?, activity: FragmentActivity) {
        if (path != null) {
            activity.openPath(
                path,
                false,
                "com.velmelix.icamera.cameraios.iphonecamera"
            )
        }
    }

    /**
     * Sets refreshGallery so the next gallery load passes true to getAllImages, then starts deleting
     * items[position]; an out-of-range position is caught.
     */
    private fun deleteImageAt(position: Int) {
        try {
            refreshGallery = true
            deleteImage(items[position])
        } catch (_: Exception) {
        }
    }

    /**
     * Closes an open preview and restores the grid header views without leaving the screen.
     * Otherwise, when AdManager.shouldShowSheet() is true it pops back to cameraFragment, keeping
     * it; else it pops one entry. Exceptions are swallowed.
     */
    fun goBack() {
        try {
            val rlPreview = binding.rlPreview
            if (rlPreview != null && rlPreview.isVisible()) {
                binding.rlPreview?.beGone()
                binding.rlPreviewBottom?.beGone()
                binding.bgRecent?.beVisible()
                binding.ivPhotoVideo?.beVisible()
            } else if (AdManager.shouldShowSheet()) {
                findNavController().popBackStack(R.id.cameraFragment, false)
            } else {
                findNavController().popBackStack()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * First turns the sheet off in AdManager for premium users, for openCount above 3 (e.g. 4) or
     * when interstitials are off. Then the sheet is shown only if llAds is still showing and
     * AdManager reports the sheet enabled.
     */
    fun maybeShowAdSheet() {
        val ctx = context
        if (ctx != null && (PrefsHelper.get(ctx).isPremium() || PrefsHelper.get(ctx).openCount() > 3 || !PrefsHelper.get(ctx).shouldShowInterstitial())) {
            AdManager.setSheetEnabled(false)
        }
        val llAds = _binding?.llAds
        if (llAds != null && llAds.isShowing() && AdManager.isEnabled() && _binding != null) {
            val sheet = MyAdsBottomSheet()
            sheet.show(childFragmentManager, "MyAdsBottomSheet")
        }
    }

    /**
     * The threshold is 72 dp in pixels, e.g. 216 px at density 3. A fling counts only in photo
     * mode, while no preview is open and while bgRecent is visible, and it must be mostly
     * horizontal. Example: x from 900 to 600 and y changing by 50 gives distanceX 300, which is
     * above 216 and above 50, so it is a left swipe.
     */
    fun setupSwipeGesture() {
        val minDistance = resources.displayMetrics.density * 72f
        val gestureDetector = GestureDetectorCompat(
            requireContext(),
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown keeps the detector tracking the gesture, so onFling
                // can fire.
                override fun onDown(e: MotionEvent): Boolean = true
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    if (e1 == null) return false
                    if (!AdManager.isShowPhotos()) return false

                    val rlPreviewBottom = binding.rlPreviewBottom
                    if (rlPreviewBottom != null && rlPreviewBottom.isVisible()) {
                        return false
                    }

                    val bgRecent = binding.bgRecent
                    if (bgRecent != null) {
                        if (bgRecent.isVisible()) {
                            val distanceX = e1.x - e2.x
                            val distanceY = e1.y - e2.y

                            if (abs(distanceX) < minDistance) return false
                            if (abs(distanceX) <= abs(distanceY)) return false

                            // distanceX is start minus end, so a positive value means the finger
                            // moved left; it switches the gallery grid to the photo grid, and a
                            // right swipe switches back.
                            if (distanceX > 0) { // swipe left
                                if (!isPhotoGrid) {
                                    showPhotoGrid()
                                }
                            } else { // swipe right
                                if (isPhotoGrid) {
                                    showGalleryGrid()
                                }
                            }
                            return true
                        }
                    }
                    return false
                }
            }
        )

        // One listener instance serves both grids; it only watches events and never takes them, so
        // scrolling and item taps work as before.
        val touchListener = GestureTouchListener(gestureDetector)
        binding.rvPhotos?.addOnItemTouchListener(touchListener)
        binding.rvVideos?.addOnItemTouchListener(touchListener)
    }

    /**
     * Switches to the photo grid: sets isPhotoGrid, highlights tvPhotos, shows rvPhotos and
     * reloads it with loadImages. Does nothing unless AdManager.isShowPhotos() is true.
     */
    fun showPhotoGrid() {
        if (!AdManager.isShowPhotos()) return
        isPhotoGrid = true
        binding.tvPhotos?.setBackgroundResource(R.drawable.background_white3)
        binding.tvVideos?.setBackgroundColor(Color.TRANSPARENT)
        binding.rvPhotos?.beVisible()
        binding.rvVideos?.beGone()
        loadImages()
    }

    /**
     * Inverse of showPhotoGrid: shows rvVideos, highlights tvVideos and reloads it with
     * loadGallery, under the same photo-mode guard.
     */
    fun showGalleryGrid() {
        if (!AdManager.isShowPhotos()) return
        isPhotoGrid = false
        binding.tvVideos?.setBackgroundResource(R.drawable.background_white3)
        binding.tvPhotos?.setBackgroundColor(Color.TRANSPARENT)
        binding.rvPhotos?.beGone()
        binding.rvVideos?.beVisible()
        loadGallery()
    }

    /**
     * Passes every intercepted event to the gesture detector and returns false, so the
     * RecyclerView keeps handling the stream itself.
     */
    private class GestureTouchListener(private val detector: GestureDetectorCompat) : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            detector.onTouchEvent(e)
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /**
     * Clears the flag that an ad click set. From the second resume on, outside photo mode, it
     * reloads the videos so the grid reflects changes made while away; the first resume is skipped
     * because onViewCreated has already loaded them.
     */
    override fun onResume() {
        super.onResume()
        AdManager.setAdClicked(false)
        resumeCount++
        if (resumeCount > 1) {
            if (!AdManager.isShowPhotos()) {
                loadVideos()
            }
        }
    }

    /**
     * Marks the gallery as opened. A banner loads only when interstitials are allowed and rlTop is
     * showing, choosing the collapsible kind when adCount() is above 1; otherwise the ad area is
     * hidden. The screen always starts on the gallery grid with isPhotoGrid false. Outside photo
     * mode it also hides bgRecent and loads videos.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AdManager.setGalleryOpened(true)
        val activity = requireActivity()
        val rlTop = binding.rlTop
        if (PrefsHelper.get(activity).shouldShowInterstitial() && rlTop != null && rlTop.isShowing()) {
            if (PrefsHelper.get(activity).adCount() > 1) {
                loadCollapsibleBanner()
            } else {
                loadBannerAd()
            }
        } else {
            binding.tvAdLabel?.beGone()
            binding.llAds?.beGone()
            binding.viewBottom?.beInvisible()
        }
        isPhotoGrid = false
        binding.tvVideos?.setBackgroundResource(R.drawable.background_white3)
        binding.tvPhotos?.setBackgroundColor(Color.TRANSPARENT)
        binding.rvPhotos?.beGone()
        binding.rvVideos?.beVisible()
        loadGallery()
        if (AdManager.isShowPhotos()) {
            binding.ivPhotoVideo.setImageResource(R.drawable.iv_video)
        } else {
            binding.ivPhotoVideo.setImageResource(R.drawable.iv_image)
            binding.bgRecent?.beInvisible()
            loadVideos()
        }
        setupInsetsListener()
        // Tied to the view's lifecycle, so the back callback is active only while the view is
        // started and is removed with it; a view made again after a return adds no second one.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressed = {
            handleBackPressed()
        })
        binding.ivCamera?.setOnSafeClick(500L) {
            onCameraClick()
        }
        binding.tvVideo?.setOnSafeClick(500L) {
            onVideoClick()
        }
        setupClicks()
    }

    /**
     * Positions views from display cutout safe insets in pixels, which are 0 without a cutout.
     * Example: a top inset of 80 gives margins of 80 for rlTop, 90 for bgRecent and 62 for
     * ivPhotoVideo, while viewBottom gets the bottom inset plus the navigation bar height plus 5.
     * Returning CONSUMED stops the insets from reaching child views.
     */
    private fun setupInsetsListener() {
        val activity = activity ?: return
        ViewCompat.setOnApplyWindowInsetsListener(binding.vInsetRoot) { _, windowInsets ->
            val top = windowInsets.displayCutout?.safeInsetTop ?: 0
            (binding.rlTop.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = top
                binding.rlTop.layoutParams = this
            }
            (binding.bgRecent.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = top + 10
                binding.bgRecent.layoutParams = this
            }
            (binding.ivPhotoVideo.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = top - 18
                binding.ivPhotoVideo.layoutParams = this
            }
            val bottom = windowInsets.displayCutout?.safeInsetBottom ?: 0
            (binding.viewBottom.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = bottom + activity.navBarHeight() + 5
                binding.viewBottom.layoutParams = this
            }
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Resets refreshGallery so the next view's first gallery load passes true, destroys the banner and
     * then releases the binding; coroutines in viewLifecycleOwner's scope are cancelled along with
     * the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        refreshGallery = true
        adView?.destroy()
        _binding = null
    }

    companion object {

    }
}
