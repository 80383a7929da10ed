/*
 * Fills the host's MediaStore with image and video rows whose DATE_ADDED values rise with each
 * insert, and can also write the camera's saved-photos list. It then opens the gallery from the
 * camera screen's thumbnail and checks grids, the preview pager, edit and play intents, deletion
 * before and after Android R, switching between the image and video screens, double back during ad
 * delays, and screens torn down mid-load. Before each test, a MediaStore shadow records delete
 * requests, and a wrapper provider is registered so selection deletes remove the picked rows. Rows
 * and saved lists must exist before openGallery, since the screens load on opening. Their loads
 * run on IO threads, so results are awaited with until().
 */
package com.velmelix.icamera.cameraios.iphonecamera.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import com.velmelix.icamera.cameraios.iphonecamera.MainActivity
import com.velmelix.icamera.cameraios.iphonecamera.R
import com.velmelix.icamera.cameraios.iphonecamera.idle
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import com.velmelix.icamera.cameraios.iphonecamera.nav
import com.velmelix.icamera.cameraios.iphonecamera.shownFragment
import com.velmelix.icamera.cameraios.iphonecamera.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers
import utils.AdManager
import utils.AdState
import utils.config
import java.io.File

/**
 * The gallery screens, reached from the camera screen's thumbnail (photo mode opens the image
 * screen, video mode the video screen), over media the test puts in the host's MediaStore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GalleryFragmentsTest.SystemDeleteRequest::class])
class GalleryFragmentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Whichever fragment the activity shows now, either the image or the video screen.
     */
    private val screen: Fragment get() = activity.shownFragment

    /** The system's delete request on R and later: the host has none, so this stands in for it. */
    @Implements(MediaStore::class)
    class SystemDeleteRequest {
        companion object {
            /**
             * The uris from the latest delete request, reset before each test so a test can tell
             * whether a request was made.
             */
            var uris: Collection<Uri>? = null

            @JvmStatic
            @Implementation
            fun createDeleteRequest(resolver: ContentResolver, uris: Collection<Uri>): PendingIntent {
                this.uris = uris
                // A PendingIntent for a placeholder action, so the screen can launch a request;
                // the tests then answer it through systemAnswers.
                return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent("delete"), PendingIntent.FLAG_IMMUTABLE)
            }
        }
    }

    /**
     * The host's MediaStore, which deletes through a collection uri only by the uri's own id; here
     * a selection on a collection deletes the rows it picks, as a device's MediaStore does.
     */
    private class DeviceMediaStore(private val host: ContentProvider) : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = host.getType(uri)
        override fun insert(uri: Uri, values: ContentValues?) = host.insert(uri, values)
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = host.update(uri, values, selection, args)
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            host.query(uri, projection, selection, args, order)
        override fun openFile(uri: Uri, mode: String) = host.openFile(uri, mode)
        /**
         * With no selection the call goes straight to the host. Otherwise the rows matching the
         * selection are queried and each one is deleted by its appended id, and the counts are
         * summed: two matching rows give two deletes of 1, so 2.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
            if (selection == null) host.delete(uri, null, null)
            else host.query(uri, arrayOf(MediaColumns._ID), selection, args, null)!!.use { rows ->
                var deleted = 0
                while (rows.moveToNext()) deleted += host.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null)
                deleted
            }
    }

    @Before
    fun freshState() {
        // These ad settings are set again before each test so values from one test do not carry
        // into the next.
        AdManager.setSheetEnabled(true)
        AdState.setShowingAd(true)
        SystemDeleteRequest.uris = null
        // The host provider is taken before the wrapper is registered, so the wrapper delegates to
        // the real store and not to itself.
        val host = app.contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY)!!.use { it.localContentProvider!! }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DeviceMediaStore(host))
    }

    /**
     * The DATE_ADDED given to the next inserted row; each insert takes it and adds one, so later
     * rows sort as newer.
     */
    private var added = 1_700_000_000L

    /** A new row, a second newer than the last. */
    private fun insert(collection: Uri, name: String, mime: String): Uri {
        val values = ContentValues()
        values.put(MediaColumns.DISPLAY_NAME, name)
        values.put(MediaColumns.MIME_TYPE, mime)
        return app.contentResolver.insert(collection, values)!!.also {
            // DATE_ADDED is set by an update after the insert, using the counter above.
            app.contentResolver.update(it, ContentValues().apply { put(MediaColumns.DATE_ADDED, added++) }, null, null)
        }
    }

    private fun image(name: String) = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$name.jpg", "image/jpeg")
    private fun video(name: String) = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$name.mp4", "video/mp4")

    /** Photos the camera screen saved, in the list it keeps: the later in the list, the newer. */
    private fun saved(vararg uris: Uri) {
        // Each entry reuses the row's id and its uri in two fields. The last field is 1000, 2000
        // and so on by list position, so later entries are newer.
        app.config.savedImagesJson = Gson().toJson(uris.mapIndexed { i, uri ->
            ImageLocal(ContentUris.parseId(uri).toInt(), 0L, "", uri.toString(), uri.toString(), 1000L * (i + 1))
        })
    }

    /** The row's file as the app's FileProvider shares it. */
    private fun shared(row: Uri): Uri = FileProvider.getUriForFile(app, "${app.packageName}.provider",
        File(app.contentResolver.query(row, arrayOf(MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }))

    private fun openGallery(photoMode: Boolean = true) {
        // The stored start mode decides where the thumbnail leads: photo mode to the image screen,
        // video mode to the video screen.
        app.config.initPhotoMode = photoMode
        controller = startMain()
        tap(R.id.lastPhotoVideoPreview)
        // 700 ms covers the ad delay before the navigation happens.
        idle(700)
    }

    private fun view(id: Int): View = screen.requireView().findViewById(id)
    private fun tap(id: Int) = view(id).performClick().also { idle() }
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * Null until the grid has an adapter.
     */
    private fun grid(id: Int) = (view(id) as RecyclerView).adapter

    /** Runs the main thread until the condition holds: the screens query MediaStore on IO threads. */
    private fun until(condition: () -> Boolean) {
        // Up to 300 rounds of running the looper and sleeping 10 ms, about 3 s, before failing
        // with an AssertionError.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition never held")
    }

    private fun gridSize(id: Int, size: Int) = until { grid(id)?.itemCount == size }

    /** Taps the grid's cell at position (laid out first), then waits out the ad delay chain (or [wait] ms). */
    private fun tapCell(id: Int, position: Int, wait: Long = 700) {
        val rv = view(id) as RecyclerView
        // Measures and lays out the grid at 1080x1920 first, since a view holder exists only for
        // positions that have been laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle(wait)
    }

    /**
     * Each back waits 700 ms, so any ad delay the press starts has run out.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed().also { idle(700) }

    @Test
    fun imageScreenOpensOnTheSavedPhotosNewestFirst() {
        val (older, newer) = image("a") to image("b")
        saved(older, newer)
        openGallery()
        assertEquals(R.id.imageFragment, activity.nav.currentDestination!!.id)
        // The recent grid, rvVideos, holds the saved list; items show the later-saved photo first.
        gridSize(R.id.rvVideos, 2)
        assertTrue(shown(R.id.rvVideos))
        assertEquals(listOf(newer, older).map { it.toString() }, (screen as ImageFragment).items.map { it.uri })
    }

    @Test
    fun photosTabListsMediaStoreImagesNewestFirstAndSwipesSwitchGrids() {
        val first = image("a")
        saved(first)
        val (second, third) = image("b") to image("c")
        openGallery()
        tap(R.id.tvPhotos)
        // The photos tab lists all three MediaStore rows, newest DATE_ADDED first, including the
        // two that were never saved.
        gridSize(R.id.rvPhotos, 3)
        assertTrue(shown(R.id.rvPhotos) && !shown(R.id.rvVideos))
        assertEquals(listOf(third, second, first).map { it.toString() }, (screen as ImageFragment).items.map { it.uri })
        // A rightward swipe goes to the recent grid, which holds only the one saved photo; a
        // leftward swipe comes back.
        swipe(R.id.rvPhotos, 100f, 900f)
        gridSize(R.id.rvVideos, 1)
        assertTrue(shown(R.id.rvVideos) && !shown(R.id.rvPhotos))
        swipe(R.id.rvVideos, 900f, 100f)
        assertTrue(shown(R.id.rvPhotos))
        tap(R.id.tvVideos)
        assertTrue(shown(R.id.rvVideos))
    }

    /** A fling across the grid from x0 to x1. */
    private fun swipe(id: Int, x0: Float, x1: Float) {
        val t = SystemClock.uptimeMillis()
        val rv = view(id)
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            // Down, move and up, 10 ms apart, at x0, the midpoint and x1, all at y 500. A swipe
            // from 100 to 900 passes 500.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action, x0 + (x1 - x0) * i / 2, 500f, 0))
        }
        idle()
    }

    @Test
    fun thumbnailOpensThePreviewAtItsItemAndBackClosesItThenLeaves() {
        saved(image("a"), image("b"), image("c"))
        openGallery()
        gridSize(R.id.rvVideos, 3)
        tapCell(R.id.rvVideos, 1)
        assertTrue(shown(R.id.rlPreview) && shown(R.id.rlPreviewBottom))
        // The pager opens at the tapped cell's position.
        assertEquals(1, (view(R.id.viewPager) as ViewPager2).currentItem)
        back()
        // The first back closes the preview and stays on the image screen; the second leaves for
        // the camera.
        assertTrue(!shown(R.id.rlPreview) && shown(R.id.bgRecent))
        assertEquals(R.id.imageFragment, activity.nav.currentDestination!!.id)
        back()
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun editOpensThePreviewedFileInAViewer() {
        val photo = image("a")
        saved(photo)
        openGallery()
        gridSize(R.id.rvVideos, 1)
        tapCell(R.id.rvVideos, 0)
        tap(R.id.tvEdit)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The viewer gets the row's file through the FileProvider, with read permission granted.
        assertEquals(shared(photo), intent.data)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun deleteBeforeRConfirmsThenTheRowLeavesMediaStoreAndTheGridReloads() {
        val (kept, gone) = image("a") to image("b")
        saved(kept, gone)
        openGallery()
        gridSize(R.id.rvVideos, 2)
        val sdk = Build.VERSION.SDK_INT
        // Forces the pre-R path, where the screen confirms in its own dialog and deletes the row
        // itself. The real level is restored in finally so later tests run at it.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q) // Android 10
        try {
            // Position 0 is the newer row, gone.
            tapCell(R.id.rvVideos, 0)
            assertTrue(shown(R.id.ivDelete))
            tap(R.id.ivDelete)
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            idle(50)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(0, app.contentResolver.query(gone, null, null, null, null)!!.use { it.count })
        gridSize(R.id.rvVideos, 1)
        assertEquals(kept.toString(), (screen as ImageFragment).items.single().uri)
        assertTrue(!shown(R.id.rlPreview))
    }

    private fun systemAnswers(result: Int) {
        // Delivers the result to the request code of the last IntentSender launched, as the
        // system's delete dialog would.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, result, null)
        idle()
    }

    @Test
    fun deleteOnRAsksTheSystemAndReloadsOnlyWhenConfirmed() {
        val (kept, gone) = image("a") to image("b")
        openGallery()
        // With nothing saved the screen opens on the photos grid, whose position 0 is the newest
        // row, gone.
        gridSize(R.id.rvPhotos, 2) // nothing saved: the photos grid
        tapCell(R.id.rvPhotos, 0)
        tap(R.id.ivDelete)
        assertEquals(listOf(gone), SystemDeleteRequest.uris!!.toList())
        // A cancelled request keeps the preview open and the grid unchanged.
        systemAnswers(Activity.RESULT_CANCELED)
        assertTrue(shown(R.id.rlPreview))
        idle(500) // past the button's repeat guard
        tap(R.id.ivDelete)
        // Here the test removes the row itself, standing in for the system's delete, before
        // reporting success.
        app.contentResolver.delete(gone, null, null) // the user confirms: the system deletes it
        systemAnswers(Activity.RESULT_OK)
        gridSize(R.id.rvPhotos, 1)
        assertEquals(kept.toString(), (screen as ImageFragment).items.single().uri)
        assertTrue(!shown(R.id.rlPreview))
    }

    /** Gives the row a file over 5000 bytes where the video screen's image list reads it, last modified at [modified]. */
    private fun imageFile(row: Uri, modified: Long) {
        // Named after the row's DISPLAY_NAME, in a Pictures folder under "sdcard" relative to the
        // working directory; the tests delete that folder in finally.
        val name = app.contentResolver.query(row, arrayOf(MediaColumns.DISPLAY_NAME), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        File(File("sdcard/Pictures").apply { mkdirs() }, name).apply { writeBytes(ByteArray(6000)); setLastModified(modified) }
        // Marks the row as an image in MEDIA_TYPE as well.
        app.contentResolver.update(row, ContentValues().apply { put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) }, null, null)
    }

    @Test
    fun photoVideoIconSwitchesScreensAndCameraReturns() {
        val photo = image("a")
        saved(photo)
        try {
            imageFile(photo, 1000L)
            openGallery()
            tap(R.id.ivPhotoVideo)
            idle(700)
            assertEquals(R.id.videoFragment, activity.nav.currentDestination!!.id)
            // Opened from photo mode, the video screen lists the image files: one here.
            gridSize(R.id.rvImages, 1) // opened from photo mode: the image files
            tap(R.id.ivPhotoVideo)
            idle(700)
            assertEquals(R.id.imageFragment, activity.nav.currentDestination!!.id)
            // ivCamera leads back to the camera screen after the ad delay.
            tap(R.id.ivCamera)
            idle(700)
            assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
        } finally {
            File("sdcard").deleteRecursively()
        }
    }

    @Test
    fun videoScreenImageFilesDeleteReloadsTheImageFiles() {
        val (kept, gone) = image("a") to image("b")
        try {
            imageFile(kept, 1000L)
            // gone has the later modification time and sits at position 0.
            imageFile(gone, 2000L)
            openGallery()
            tap(R.id.ivPhotoVideo)
            idle(700)
            gridSize(R.id.rvImages, 2)
            tapCell(R.id.rvImages, 0)
            tap(R.id.ivDelete)
            assertEquals(listOf(gone), SystemDeleteRequest.uris!!.toList())
            app.contentResolver.delete(gone, null, null)
            systemAnswers(Activity.RESULT_OK)
            gridSize(R.id.rvImages, 1)
            // The reload leaves only kept, in both the grid and the pager.
            assertEquals(ContentUris.parseId(kept).toInt(), (screen as VideoFragment).items.single().id)
            assertEquals(1, (view(R.id.viewPager) as ViewPager2).adapter!!.itemCount)
        } finally {
            File("sdcard").deleteRecursively()
        }
    }

    /** Back pressed twice, the second time while the first press's ad delay runs. */
    private fun backTwice() {
        activity.onBackPressedDispatcher.onBackPressed()
        // The second press comes 200 ms in, inside the first press's ad delay.
        idle(200)
        back()
    }

    @Test
    fun backTwiceWithinTheAdDelayLeavesEitherScreenOnce() {
        openGallery()
        backTwice()
        // Both screens end on the camera screen after two quick presses, with the ad overlay
        // hidden.
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
        openGallery(photoMode = false)
        backTwice()
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
        assertTrue(activity.findViewById<View>(R.id.adLoadingView).visibility == View.GONE)
    }

    /** What fails on the host's threads, as the screens' IO work does, while [action] runs. */
    private fun crashesOf(action: () -> Unit): List<Throwable> {
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions from any thread and restores the previous handler in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try { action() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        return crashes
    }

    @Test
    fun videoScreenGoneWithinATapsAdDelayOrWhileSavedPhotosLoadDropsThatWork() {
        try {
            imageFile(image("a"), 1000L)
            openGallery()
            tap(R.id.ivPhotoVideo)
            idle(700)
            gridSize(R.id.rvImages, 1) // the image files
            // wait = 0 leaves the tap's ad delay pending, so it runs out only after the activity
            // is destroyed.
            tapCell(R.id.rvImages, 0, wait = 0)
            controller.pause().stop().destroy() // the activity goes, as when the phone turns
            idle(700)
        } finally {
            File("sdcard").deleteRecursively()
        }
        saved(image("b"))
        openGallery(photoMode = false)
        assertEquals(emptyList<Throwable>(), crashesOf {
            // Switching to the photos tab starts the saved-photos load, and the activity is
            // destroyed before it finishes. The test asserts that no thread throws while the load
            // winds down.
            view(R.id.tabImage).performClick()
            controller.pause().stop().destroy()
            repeat(30) { Thread.sleep(10); idle() }
        })
    }

    @Test
    fun failedBannerHidesTheAdAreaAndOffersTheSheetUnlessPremium() {
        openGallery()
        // The banner does not load here, so the ad area and its label stay hidden and the ads
        // sheet is added.
        assertTrue(!shown(R.id.llAds) && !shown(R.id.tvAdLabel))
        assertNotNull(screen.childFragmentManager.findFragmentByTag("MyAdsBottomSheet"))
        app.getSharedPreferences("camera_prefs", 0).edit().putBoolean("is_premium", true).apply()
        back()
        tap(R.id.lastPhotoVideoPreview)
        idle(700)
        assertTrue(!shown(R.id.llAds))
        // Once premium is set, a new visit hides the ad area and adds no sheet.
        assertNull(screen.childFragmentManager.findFragmentByTag("MyAdsBottomSheet"))
    }

    @Test
    fun emptyMediaStoreShowsAnEmptyPhotosGrid() {
        openGallery()
        gridSize(R.id.rvPhotos, 0)
        // With no media the photos grid shows with zero items, and the empty label stays hidden.
        assertTrue(shown(R.id.rvPhotos) && !shown(R.id.tvEmpty))
    }

    @Test
    fun videoScreenListsVideosNewestFirstAndATapPlaysOne() {
        val older = video("a")
        video("b")
        openGallery(photoMode = false)
        assertEquals(R.id.videoFragment, activity.nav.currentDestination!!.id)
        gridSize(R.id.rvImages, 2)
        // Position 1 is the older video; it opens in a video player with the row's own uri and
        // read permission.
        tapCell(R.id.rvImages, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "video/*", intent.action to intent.type)
        assertEquals(older, intent.data)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // After a video is played, the ads sheet is found in the parent fragment manager.
        assertNotNull(screen.parentFragmentManager.findFragmentByTag("MyAdsBottomSheet"))
        tap(R.id.ivCamera)
        idle(700)
        assertEquals(R.id.cameraFragment, activity.nav.currentDestination!!.id)
    }

    @Test
    fun videoScreenPhotosTabPreviewsEditsAndDeletes() {
        val (kept, gone) = image("a") to image("b")
        saved(kept, gone)
        openGallery(photoMode = false)
        tap(R.id.tabImage)
        // The video screen's photos tab shows the saved list in rvVideos, with gone, the newer, at
        // position 0.
        gridSize(R.id.rvVideos, 2)
        assertTrue(shown(R.id.rvVideos) && !shown(R.id.rvImages))
        tapCell(R.id.rvVideos, 0)
        assertTrue(shown(R.id.rlActions) && shown(R.id.rlBottom))
        tap(R.id.tvEdit)
        assertEquals(shared(gone), shadowOf(activity).nextStartedActivity.data)
        tap(R.id.ivDelete)
        assertEquals(listOf(gone), SystemDeleteRequest.uris!!.toList())
        app.contentResolver.delete(gone, null, null)
        systemAnswers(Activity.RESULT_OK)
        gridSize(R.id.rvVideos, 1)
        // After the delete the preview bar closes and the recent background shows again; the video
        // tab brings back rvImages.
        assertTrue(!shown(R.id.rlActions) && shown(R.id.bgRecent))
        tap(R.id.tabVideo)
        assertTrue(shown(R.id.rvImages))
    }
}
