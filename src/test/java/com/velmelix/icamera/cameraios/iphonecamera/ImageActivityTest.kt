/*
 * Tests ImageActivity, the gallery with a recent tab built from the camera's saved paths and an
 * all-photos tab filled from MediaStore, and ViewImageActivity, which shows one image and opens it
 * for editing. Two AppState objects are imported under aliases: the camera's and the gallery's.
 * Photos are written both as MediaStore rows and as files under the working directory, and the
 * files are removed after each test. Background queries are awaited with waitFor. Taps on grid
 * items are checked through the ACTION_VIEW intent they start.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.camera.ios.base.common.helpers.Globals
import com.facebook.ads.NativeAdLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import camera.app.core.base.common.helpers.AppState as CameraState
import com.velmelix.icamera.cameraios.iphonecamera.helpers.AppState as GalleryState
import kotlinx.android.synthetic.main.activity_camera.last_photo_video_preview
import kotlinx.android.synthetic.main.activity_camera.tvVideo

/** ImageActivity, opened from CameraActivity's thumbnail, and ViewImageActivity. */
@RunWith(RobolectricTestRunner::class)
class ImageActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same highlight colour that CameraActivityTest writes as an ARGB literal.
     */
    private val yellow = Color.parseColor("#fad551")

    // The gallery's path of a photo: "sdcard/" + RELATIVE_PATH + DISPLAY_NAME, from the working directory.
    private val sdcard = File("sdcard/DCIM/acts2test")

    @Before
    fun reset() {
        // Starts each test in photo mode with no saved paths and no ad wait before a tab switch.
        CameraState.savedPaths.clear()
        CameraState.setVideoMode(false)
        GalleryState.isShowAd = false
    }

    @After
    fun removeFiles() {
        // delete() removes a directory only when it is empty, so the parent directories are
        // deleted only when nothing else is left in them.
        sdcard.deleteRecursively()
        File("sdcard/DCIM").delete()
        File("sdcard").delete()
    }

    /** A photo in MediaStore and on disk, as the camera saves one. */
    private fun addPhoto(name: String, bytes: Int, modified: Long): Uri {
        // The row gets a display name and relative path. The file on disk gets the byte size and
        // modification time that the all-photos test varies.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/acts2test/")
        })!!
        // The host's media provider leaves the media type unset; a device's sets it.
        app.contentResolver.update(uri, ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
        }, null, null)
        sdcard.mkdirs()
        File(sdcard, name).apply { writeBytes(ByteArray(bytes)); setLastModified(modified) }
        return uri
    }

    /**
     * The file path that the media provider recorded for the row.
     */
    private fun dataOf(uri: Uri) = app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!
        .use { it.moveToFirst(); it.getString(0) }

    private fun start() = Robolectric.buildActivity(ImageActivity::class.java).setup().get()

    /** Runs the main looper until [done] (the gallery queries in the background). */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 rounds. Each round sleeps 10 ms of real time, so background threads can run,
        // and runs 20 ms of looper time to deliver their results: about 3 s real time before it
        // fails.
        repeat(300) {
            if (done()) return
            Thread.sleep(10)
            idle(20)
        }
        throw AssertionError("timed out")
    }

    private fun ImageActivity.grid(id: Int) = findViewById<RecyclerView>(id)

    private fun tapFirst(grid: RecyclerView): Intent {
        // The 100 ms idle lets the RecyclerView lay out items, so the holder at position 0 exists.
        idle(100)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(app).nextStartedActivity
    }

    private fun assertOpens(intent: Intent, path: String, type: String) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(type, intent.type)
        assertEquals("${app.packageName}.provider", intent.data!!.authority)
        // canonicalPath turns relative paths such as "sdcard/..." into absolute ones before the
        // suffix match against the provider URI's path.
        assertTrue(intent.data!!.path!!.endsWith(File(path).canonicalPath))
    }

    @Test
    fun recentTabShowsThisRunsPhotosThatStillExist() {
        // Two saved media paths, one of them deleted on disk. Opening the gallery drops the
        // missing path from savedPaths and shows the recent tab with one item.
        val camera = startCamera()
        val kept = File(app.filesDir, "kept.jpg").apply { writeBytes(ByteArray(10)) }
        val deleted = File(app.filesDir, "deleted.jpg").apply { writeBytes(ByteArray(10)) }
        camera.onMediaSaved(kept.path)
        camera.onMediaSaved(deleted.path)
        deleted.delete()
        val activity = fromCamera(ImageActivity::class.java, camera) { last_photo_video_preview.performClick() }.get()
        assertEquals(listOf(kept.path), CameraState.savedPaths)
        assertEquals(View.VISIBLE, activity.grid(R.id.rvImage).visibility)
        assertEquals(View.GONE, activity.grid(R.id.rvImageAll).visibility)
        assertEquals(yellow, activity.findViewById<TextView>(R.id.tvRecent).currentTextColor)
        assertEquals(1, activity.grid(R.id.rvImage).adapter!!.itemCount)
        assertOpens(tapFirst(activity.grid(R.id.rvImage)), kept.path, "image/jpeg")
    }

    @Test
    fun recentTabWithNoPhotoLeftShowsAllPhotos() {
        // Only a missing path is saved, so the recent list ends up empty and the gallery opens on
        // all photos.
        CameraState.savedPaths.add(File(app.filesDir, "deleted.jpg").path)
        val activity = start()
        assertTrue(CameraState.savedPaths.isEmpty())
        assertEquals(View.VISIBLE, activity.grid(R.id.rvImageAll).visibility)
        assertEquals(View.GONE, activity.grid(R.id.rvImage).visibility)
        assertEquals(yellow, activity.findViewById<TextView>(R.id.tvAllPhoto).currentTextColor)
    }

    @Test
    fun allPhotosListsMediaStorePhotosOver5000BytesNewestFirst() {
        // tiny.jpg is the newest but has 100 bytes, so it is left out. The rest sort by time: new
        // (2,000,000) before old (1,000,000).
        addPhoto("old.jpg", 6000, 1_000_000L)
        val newest = addPhoto("new.jpg", 7000, 2_000_000L)
        addPhoto("tiny.jpg", 100, 3_000_000L)
        val activity = start()
        // The MediaStore query runs in the background, so the test waits until the adapter is set.
        waitFor { activity.grid(R.id.rvImageAll).adapter != null }
        assertEquals(listOf("new.jpg", "old.jpg"), activity.images.map { it.title })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvLoading).visibility)
        assertOpens(tapFirst(activity.grid(R.id.rvImageAll)), dataOf(newest), "image/jpeg")
    }

    @Test
    fun tabsSwitchGridsColoursAndEmptyMessage() {
        val activity = start()
        val recent = activity.findViewById<TextView>(R.id.tvRecent)
        val all = activity.findViewById<TextView>(R.id.tvAllPhoto)
        // The recent tab has no paths, so tvEmpty shows; switching to all photos hides it. Colours
        // swap between yellow and white.
        recent.performClick()
        assertEquals(View.VISIBLE, activity.grid(R.id.rvImage).visibility)
        assertEquals(View.GONE, activity.grid(R.id.rvImageAll).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(listOf(yellow, Color.WHITE), listOf(recent.currentTextColor, all.currentTextColor))
        all.performClick()
        assertEquals(View.VISIBLE, activity.grid(R.id.rvImageAll).visibility)
        assertEquals(View.GONE, activity.grid(R.id.rvImage).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals(listOf(Color.WHITE, yellow), listOf(recent.currentTextColor, all.currentTextColor))
    }

    @Test
    fun tabWaitingForAnAdThatFailsToShowClosesTheWaitAndSwitches() {
        val activity = start()
        // Set after start, so only this tab switch waits for an ad. The ad fails to show, the wait
        // closes within 500 ms, and the switch still happens.
        GalleryState.isShowAd = true // the next tab switch waits for an interstitial
        activity.findViewById<TextView>(R.id.tvRecent).performClick()
        val wait = activity.loadingDialog.dialog
        assertTrue(wait.isShowing)
        idle(500)
        assertFalse(wait.isShowing)
        assertEquals(View.VISIBLE, activity.grid(R.id.rvImage).visibility)
        assertEquals(View.GONE, activity.grid(R.id.rvImageAll).visibility)
    }

    @Test
    fun videoModeListsTheVideos() {
        // A video row with 100 bytes of content, opened from the camera in video mode.
        val video = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "clip.mp4")
            put(MediaStore.Video.Media.ALBUM, "Camera")
            put(MediaStore.Video.Media.ARTIST, "<unknown>")
        })!!
        app.contentResolver.openOutputStream(video)!!.use { it.write(ByteArray(100)) }
        val activity = fromCamera(ImageActivity::class.java) {
            tvVideo.performClick()
            idle()
            last_photo_video_preview.performClick()
        }.get()
        // In video mode the photo tabs are hidden and rvImage lists videos.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llImage).visibility)
        waitFor { activity.grid(R.id.rvImage).adapter != null }
        assertEquals(1, activity.grid(R.id.rvImage).adapter!!.itemCount)
        assertOpens(tapFirst(activity.grid(R.id.rvImage)), dataOf(video), "video/mp4")
    }

    @Test
    fun bannerLoadThatFailsHidesTheAdAreaAsNoAdsDo() {
        // Same rule as the exit screen: a failed banner load and ads off both leave adsRoot gone.
        var activity = start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adsRoot).visibility)
        assertEquals(0, activity.findViewById<NativeAdLayout>(R.id.native_banner_ad_container).childCount)
        app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE).edit().putBoolean("ads_enabled", false).commit()
        activity = start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adsRoot).visibility)
    }

    @Test
    fun backButtonsAndBackCloseTheGallery() {
        // Both back buttons and the back dispatcher finish the gallery.
        for (id in listOf(R.id.img_back, R.id.tvBack)) {
            val activity = start()
            activity.findViewById<View>(id).performClick()
            assertTrue(activity.isFinishing)
        }
        val activity = start()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun viewerShowsTheImageAndEditOpensIt() {
        // Writes a real 8x8 PNG and points Globals at it. The preview loads it in the background,
        // and Edit then opens it as image/png.
        val image = File(app.filesDir, "shown.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Globals.setImagePath(image.path)
        val activity = Robolectric.buildActivity(ViewImageActivity::class.java).setup().get()
        waitFor { activity.findViewById<android.widget.ImageView>(R.id.ivPreview).drawable != null }
        activity.findViewById<View>(R.id.tvEdit).performClick()
        assertOpens(shadowOf(app).nextStartedActivity, image.path, "image/png")
    }

    @Test
    fun viewerBackButtonsClose() {
        // With a null path the viewer still starts, and both back buttons close it.
        Globals.setImagePath(null)
        for (id in listOf(R.id.img_back, R.id.tvBack)) {
            val activity = Robolectric.buildActivity(ViewImageActivity::class.java).setup().get()
            activity.findViewById<View>(id).performClick()
            assertTrue(activity.isFinishing)
        }
    }
}
