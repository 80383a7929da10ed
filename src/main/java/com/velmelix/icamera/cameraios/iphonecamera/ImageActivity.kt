/*
 * Shows the device's media in a grid screen with two image tabs, Recent (paths held in
 * AppState.recentImages) and All (every image row in MediaStore), or a single video grid when
 * AppState.isVideoMode is set. onResume drives the screen: in video mode it runs queryVideos,
 * otherwise it prunes Recent of missing files, picks the starting tab, and rebuilds both grids,
 * with the All list loaded on a background coroutine and bound on the main thread. Tab clicks may
 * first show a Unity interstitial, gated by the ads config and AppState.isShowAd, and switch tabs
 * from its close callback. A native banner ad is requested once in onCreate and bound into the ad
 * container when it loads.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.velmelix.icamera.cameraios.iphonecamera.adapter.ImageLocalAdapter
import com.velmelix.icamera.cameraios.iphonecamera.adapter.RecentImageAdapter
import com.velmelix.icamera.cameraios.iphonecamera.adapter.VideoGalleryAdapter
import com.velmelix.icamera.cameraios.iphonecamera.dialog.LoadingDialog
import com.velmelix.icamera.cameraios.iphonecamera.helpers.AppState
import com.velmelix.icamera.cameraios.iphonecamera.helpers.ClickHelper
import com.velmelix.icamera.cameraios.iphonecamera.helpers.ConfigHelper
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import com.velmelix.icamera.cameraios.iphonecamera.model.VideoGallery
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

import commons.library.core.extensions.ActivityHelper
import commons.library.core.extensions.ContextHelper
import commons.library.core.extensions.gone
import commons.library.core.extensions.show

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.util.ArrayList

class ImageActivity : AppCompatActivity() {
    /**
     * Shown before an interstitial is requested; showUnityInterstitial dismisses it when the ad
     * starts or fails to show.
     */
    val loadingDialog = LoadingDialog()
    private var adView: LinearLayout? = null
    private var adLayout: NativeAdLayout? = null
    private var bannerAd: NativeBannerAd? = null
    /**
     * Replaced on the main thread by each loadAllImages call with the All list, sorted newest
     * first.
     */
    var images: List<ImageLocal> = mutableListOf()

    // Update main layout visibility and tab appearance based on showRecent
    fun updateTabState(showRecent: Boolean) {
        // The selected tab's label is yellow and the other is white. tvEmpty appears only on
        // Recent when there are no recent images.
        if (showRecent) {
            Log.i("asdasd1111asdas", "vao5")
            findViewById<TextView>(R.id.tvAllPhoto)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvRecent)?.setTextColor(Color.parseColor("#fad551"))
            findViewById<RecyclerView>(R.id.rvImageAll)?.gone()
            findViewById<RecyclerView>(R.id.rvImage)?.show()

            // This branch never hides tvEmpty; only the All branch does, so leaving Recent clears
            // the message.
            if (AppState.recentImages.isEmpty()) {
                findViewById<TextView>(R.id.tvEmpty)?.show()
            }
        } else {
            Log.i("asdasd1111asdas", "vao6")
            findViewById<TextView>(R.id.tvRecent)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvAllPhoto)?.setTextColor(Color.parseColor("#fad551"))
            findViewById<RecyclerView>(R.id.rvImageAll)?.show()
            findViewById<RecyclerView>(R.id.rvImage)?.gone()
            findViewById<TextView>(R.id.tvEmpty)?.gone()
        }
    }

    // Loading image list
    fun loadAllImages() {
        // Created fresh on each call and only read after the switch to the main thread, so
        // repeated calls never mix their results.
        val allImages: MutableList<ImageLocal> = mutableListOf()

        CoroutineScope(Dispatchers.Default).launch {
            // On Q and above the projection reads RELATIVE_PATH and DISPLAY_NAME; older versions
            // read the full DATA path and TITLE instead, and the row loop below branches the same
            // way.
            val col =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.BUCKET_ID
                    )
                } else {
                    arrayOf(
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.BUCKET_ID
                    )
                }

            // Queries the generic Files table filtered to image rows by MEDIA_TYPE, with no sort
            // order, so ordering is done after loading.
            val uri = MediaStore.Files.getContentUri("external")
            val cursor = application.contentResolver.query(
                uri,
                col,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                null,
                null
            )

            // With a null or empty cursor, allImages stays empty; the main-thread block still
            // binds an empty adapter and hides tvLoading.
            if (cursor != null && cursor.count > 0) {
                while (cursor.moveToNext()) {
                    // The try covers one row, so a row that throws is dropped and the loop
                    // continues with the next one.
                    try {
                        val imageId =
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                        val imageTitle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                        } else {
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE))
                        }
                        // On Q+ the path is assembled as "sdcard/" + relative path + display name;
                        // for example, "DCIM/Camera/" and "a.jpg" give "sdcard/DCIM/Camera/a.jpg".
                        val imagePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            "sdcard/${cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))}" +
                                    "${cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))}"
                        } else {
                            cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                        }

                        // The content URI is the Files URI with the row id appended as its last
                        // segment; the All-tab click handler later turns it back into a path.
                        val contentUri = Uri.withAppendedPath(uri, imageId.toString())
                        val bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                        // The result is unused, but the call still throws when the column is
                        // missing, which sends the row to the catch.
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                        val bucketId = cursor.getLong(bucketIdColumn)

                        val currentImgFile = File(imagePath)
                        // File.lastModified returns 0 for a missing file; such files are filtered
                        // out by the next check anyway. This value becomes timeCreated and drives
                        // the sort.
                        val imgDateTaken = currentImgFile.lastModified()

                        // Keeps only files that exist and are larger than 5000 bytes; everything
                        // else is silently skipped.
                        if (currentImgFile.exists() && currentImgFile.length() > 5000) {
                            allImages.add(ImageLocal(imageId.toInt(), bucketId, imageTitle, contentUri.toString(), imagePath, imgDateTaken))
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            cursor?.close()

            withContext(Dispatchers.Main) {
                // Newest first by modification time; for example, times 100, 300, 200 become 300,
                // 200, 100.
                images = allImages.sortedByDescending { it.timeCreated }.toMutableList()

                // A click resolves the image's content URI to a file path and opens it; when no
                // path is found, the click does nothing.
                val imageAllAdapter = ImageLocalAdapter(images) { _, image ->
                    val path = ContextHelper.getRealPathFromURI(applicationContext, Uri.parse(image.uri))
                    if (path != null) {
                        ActivityHelper.openPath(this@ImageActivity, path, false, "com.velmelix.icamera.cameraios.iphonecamera")
                    }
                }

                // Three-column vertical grid, set again on every call, so each reload replaces
                // both the layout manager and the adapter.
                findViewById<RecyclerView>(R.id.rvImageAll).layoutManager =
                    GridLayoutManager(applicationContext, 3, GridLayoutManager.VERTICAL, false)
                findViewById<RecyclerView>(R.id.rvImageAll).adapter = imageAllAdapter
                findViewById<TextView>(R.id.tvLoading)?.gone()
            }
        }
    }

    /**
     * Binds AppState.recentImages directly; its entries are file paths, as onResume's existence
     * check on them shows.
     */
    fun loadRecentImages() {
        val recentAdapter = RecentImageAdapter(AppState.recentImages) { _, image ->
            AppState.selectedImage = image
            // The click stores the image in shared AppState and reads it back into a local, so the
            // null check smart-casts before opening.
            val selected = AppState.selectedImage
            if (selected != null) {
                ActivityHelper.openPath(this, selected, false, "com.velmelix.icamera.cameraios.iphonecamera")
            }
        }
        findViewById<RecyclerView>(R.id.rvImage).layoutManager =
            GridLayoutManager(applicationContext, 3, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvImage).adapter = recentAdapter
    }

    // Banner ads
    fun loadBannerAd() {
        // When ads are disabled, the whole ad area is hidden and nothing is requested.
        if (ConfigHelper.getConfig(this).isAdsEnabled) {
            bannerAd = NativeBannerAd(this, "YOUR_NATIVE_BANNER_PLACEMENT_ID")

            val nativeAdListener = object : NativeAdListener {
                override fun onMediaDownloaded(ad: Ad) {}

                // Any load error hides the whole ad area rather than leaving the loading
                // placeholder visible.
                override fun onError(ad: Ad, adError: AdError) {
                    findViewById<RelativeLayout>(R.id.adsRoot)?.gone()
                }

                override fun onAdLoaded(ad: Ad) {
                    // Ignores callbacks for any ad object other than the one currently held, for
                    // example after bannerAd has been replaced.
                    if (bannerAd == null || bannerAd !== ad) {
                        return
                    }
                    findViewById<FrameLayout>(R.id.loading_ad)?.visibility = View.GONE
                    inflateBannerAd(bannerAd!!)
                }

                override fun onAdClicked(ad: Ad) {}

                override fun onLoggingImpression(ad: Ad) {}
            }

            // Loading is asynchronous; the listener above receives the result later on its
            // callbacks.
            bannerAd!!.loadAd(bannerAd!!.buildLoadAdConfig()
                .withAdListener(nativeAdListener)
                .build())
        } else {
            findViewById<RelativeLayout>(R.id.adsRoot)?.gone()
        }
    }

    // Inflate banner ad
    private fun inflateBannerAd(nativeBannerAd: NativeBannerAd) {
        // Clears any earlier registration on this ad before it is bound to newly inflated views.
        nativeBannerAd.unregisterView()

        // Add the Ad view into the Ad container.
        adLayout = findViewById(R.id.native_banner_ad_container)
        // Any failure while inflating or binding is swallowed, leaving the container as it was at
        // that point.
        try {
            val inflater = LayoutInflater.from(this)

            // Inflated with attachToRoot false and then added explicitly, so each call appends
            // another child to the container.
            adView = inflater.inflate(R.layout.fan_native, adLayout, false) as LinearLayout
            adLayout!!.addView(adView)

            val adChoicesContainer = adView!!.findViewById<LinearLayout>(R.id.ad_choices_container)
            // The options view is built against adLayout, and the choices container is cleared
            // first so it holds exactly one such view.
            val adOptionsView: View = AdOptionsView(this, nativeBannerAd, adLayout)
            adChoicesContainer.removeAllViews()
            adChoicesContainer.addView(adOptionsView, 0)

            // Setup the Ad view's components.
            val adTitle = adView!!.findViewById<TextView>(R.id.native_ad_title)
            val adBody = adView!!.findViewById<TextView>(R.id.native_ad_body)
            val sponsoredLabel = adView!!.findViewById<TextView>(R.id.native_ad_sponsored_label)
            val adIconView = adView!!.findViewById<MediaView>(R.id.native_ad_icon)
            val adCallToAction = adView!!.findViewById<Button>(R.id.native_ad_call_to_action)
            adCallToAction.text = nativeBannerAd.adCallToAction
            // INVISIBLE rather than GONE keeps the button's space in the layout when there is no
            // call to action.
            adCallToAction.visibility =
                if (nativeBannerAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
            adTitle.text = nativeBannerAd.advertiserName
            adBody.text = nativeBannerAd.adSocialContext
            sponsoredLabel.text = nativeBannerAd.sponsoredTranslation

            // Register the Title and CTA button to listen for clicks.
            val clickableViews: MutableList<View> = ArrayList()
            clickableViews.add(adTitle)
            clickableViews.add(adCallToAction)
            nativeBannerAd.registerViewForInteraction(adView, adIconView, clickableViews)
        } catch (e: Exception) {
        }
    }

    /**
     * Back controls use a 500 ms click guard and the tabs use a 1000 ms throttle, both through
     * ClickHelper.
     */
    fun setupClickListeners() {
        findViewById<ImageView>(R.id.img_back)?.let {
            ClickHelper.setSafeClick(it, 500L) {
                onBackPressed()
            }
        }

        findViewById<TextView>(R.id.tvBack)?.let {
            ClickHelper.setSafeClick(it, 500L) {
                onBackPressed()
            }
        }

        findViewById<TextView>(R.id.tvRecent)?.let {
            ClickHelper.setThrottledClick(it, 1000L) {
                // An interstitial is attempted only when ads are enabled and AppState.isShowAd is
                // true; once one completes, isShowAd is cleared, so later switches go straight
                // through.
                if (ConfigHelper.getConfig(this).isAdsEnabled && AppState.isShowAd) {
                    loadingDialog.show(this)
                    // Waits 500 ms after the loading dialog appears before asking Unity to show
                    // the ad.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // This callback runs once the ad completes or fails to show, so the tab
                        // changes either way.
                        showUnityInterstitial {
                            try {
                                setProgressVisible(true)
                                updateTabState(true)
                            } catch (e: Exception) {
                                // If switching tabs throws inside the ad callback, further
                                // interstitials are turned off.
                                AppState.isShowAd = false
                            }
                        }
                    }, 500L)
                } else {
                    setProgressVisible(true)
                    updateTabState(true)
                }
            }
        }

        findViewById<TextView>(R.id.tvAllPhoto)?.let {
            ClickHelper.setThrottledClick(it, 1000L) {
                if (ConfigHelper.getConfig(this).isAdsEnabled && AppState.isShowAd) {
                    loadingDialog.show(this)
                    // Same flow as the Recent tab, ending on the All tab.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showUnityInterstitial {
                            try {
                                setProgressVisible(true)
                                updateTabState(false)
                            } catch (e: Exception) {
                                AppState.isShowAd = false
                            }
                        }
                    }, 500L)
                } else {
                    setProgressVisible(true)
                    updateTabState(false)
                }
            }
        }

    }

    fun setProgressVisible(visible: Boolean) {
    }

    /**
     * onClosed runs on show failure and on completion, but not on start or click, so the tab
     * changes only after the ad ends or cannot be shown.
     */
    private fun showUnityInterstitial(onClosed: () -> Unit) {
        UnityAds.show(
            this,
            "Interstitial_Android",
            object : IUnityAdsShowListener {

                override fun onUnityAdsShowFailure(
                    placementId: String?,
                    error: UnityAds.UnityAdsShowError?,
                    message: String?
                ) {
                    // Errors from dismissing are ignored so that onClosed still runs.
                    try {loadingDialog.dialog.dismiss()} catch (e: Exception) {}
                    onClosed()
                }

                // Dismisses the loading dialog once the ad is on screen; the tab change waits for
                // completion.
                override fun onUnityAdsShowStart(placementId: String?) {
                    try {loadingDialog.dialog.dismiss()} catch (e: Exception) {}
                }

                override fun onUnityAdsShowClick(placementId: String?) {

                }

                override fun onUnityAdsShowComplete(
                    placementId: String?,
                    state: UnityAds.UnityAdsShowCompletionState?
                ) {
                    // Runs for every completion state, so any finished ad clears isShowAd.
                    AppState.isShowAd = false
                    onClosed()
                }
            }
        )
    }

    /**
     * Reads all video rows newest first by DATE_ADDED and binds them into rvImage, the same grid
     * the Recent tab uses.
     */
    fun queryVideos(): List<VideoGallery> {
        val videoList = ArrayList<VideoGallery>()
        CoroutineScope(Dispatchers.Default).launch {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

            val proj =
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.ARTIST)

            val sorting = " ${MediaStore.Video.Media.DATE_ADDED} DESC "

            // No selection is given, so every row under the external video URI is read.
            val cursor: Cursor? = application.contentResolver.query(uri, proj, null, null , sorting)
            if (cursor != null && cursor.count > 0) {
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val displayColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val durationColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val artistNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)
                val albumNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM)
                while (cursor.moveToNext()) {
                    // A null column value assigned to a non-null Kotlin type throws a
                    // NullPointerException, so a row missing any field, for example a null album
                    // or artist, is skipped by these continue branches.
                    val id: Long = try {
                        cursor.getLong(idColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }
                    val pathFile: String = try {
                        cursor.getString(dataColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }
                    val name: String = try {
                        cursor.getString(displayColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }
                    val album: String = try {
                        cursor.getString(albumNameColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }
                    val artist: String = try {
                        cursor.getString(artistNameColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }
                    val duration: Long = try {
                        cursor.getLong(durationColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }
                    // file size
                    val fileSize: Long = try {
                        cursor.getLong(sizeColumn)
                    } catch (e: NullPointerException) {
                        continue
                    }

                    try {

                        val file = File(pathFile)
                        // Only videos whose file exists on disk are added.
                        if (file.exists()) {
                            val video = VideoGallery()
                            video.id = id
                            video.title = name
                            video.duration = duration
                            video.path = pathFile
                            video.size = fileSize
                            video.album = album
                            video.artist = artist
                            videoList.add(video)
                        }

                    }
                    catch (e: NullPointerException) {
                        continue
                    }
                }
            }
            cursor?.close()
            withContext(Dispatchers.Main) {
                // The adapter hands back a path, which is opened directly without URI resolution.
                val videoAdapter = VideoGalleryAdapter(videoList){_, path ->
                    ActivityHelper.openPath(this@ImageActivity, path, false, "com.velmelix.icamera.cameraios.iphonecamera")
                }

                findViewById<RecyclerView>(R.id.rvImage)?.apply {
                    layoutManager = GridLayoutManager(applicationContext, 3, GridLayoutManager.VERTICAL, false)
                    adapter = videoAdapter
                }
            }
        }
        return videoList
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The layout must be set before loadBannerAd and setupClickListeners, because both look up
     * views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        loadBannerAd()
        setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // In video mode the image section is hidden and only videos are loaded; the image grids
        // are not rebuilt.
        if (AppState.isVideoMode) {
            findViewById<LinearLayout>(R.id.llImage)?.gone()
            queryVideos()
        } else {
            findViewById<LinearLayout>(R.id.llImage)?.show()

            if (AppState.recentImages.size > 0) {

                try {
                    // Remove files that no longer exist
                    val currentSize = AppState.recentImages.size
                    // Walking from the end keeps each index within bounds as entries are removed;
                    // for example, with three paths and the middle file missing, indices 2, 1, 0
                    // are visited and the list ends with two entries.
                    for (i in currentSize - 1 downTo 0) {
                        val photoPath = AppState.recentImages[i]
                        if (!File(photoPath).exists()) {
                            AppState.recentImages.remove(photoPath)
                        }
                    }

                    // Check if list is not empty after removing non-existent files
                    if (AppState.recentImages.isNotEmpty()) {
                        updateTabState(true)
                    } else {
                        updateTabState(false)
                    }
                } catch (e: Exception) {
                    updateTabState(false)
                }
            } else {
                // The loading label appears only when Recent is empty, and loadAllImages hides it
                // once the All grid is bound.
                findViewById<TextView>(R.id.tvLoading)?.show()
                updateTabState(false)
            }
            // Both image grids are rebuilt on every resume, so photos added while the screen was
            // away appear on return.
            loadRecentImages()
            loadAllImages()
        }
    }
}
