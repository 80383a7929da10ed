// The views of layout activity_camera, by id, as the old Kotlin Android Extensions plugin gave them.
@file:JvmName("ActivityCameraViews")

package kotlinx.android.synthetic.main.activity_camera

import android.app.Activity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velmelix.icamera.cameraios.iphonecamera.R

/**
 * Each property calls findViewById on every read, with no caching, so it finds its view only once
 * activity_camera is the activity's content view.
 */
val Activity.btnTakePhoto: ImageView get() = findViewById(R.id.btnTakePhoto)
/**
 * If a view of another class sits under an id, reading its typed property fails with
 * ClassCastException.
 */
val Activity.camera_texture_view: TextureView get() = findViewById(R.id.camera_texture_view)
val Activity.capture_black_screen: ImageView get() = findViewById(R.id.capture_black_screen)
val Activity.iv: ImageView get() = findViewById(R.id.iv)
/**
 * Properties typed only as View expose just View members; the ImageView and TextView ones also
 * allow setting images or text.
 */
val Activity.ivChangeCamera: View get() = findViewById(R.id.ivChangeCamera)
val Activity.ivChangeFlash: ImageView get() = findViewById(R.id.ivChangeFlash)
val Activity.ivSetting: View get() = findViewById(R.id.ivSetting)
val Activity.ivSetting3: View get() = findViewById(R.id.ivSetting3)
val Activity.ivTimer: View get() = findViewById(R.id.ivTimer)
val Activity.last_photo_video_preview: ImageView get() = findViewById(R.id.last_photo_video_preview)
val Activity.ll: View get() = findViewById(R.id.ll)
val Activity.menu: View get() = findViewById(R.id.menu)
val Activity.quality: View get() = findViewById(R.id.quality)
val Activity.quality2: View get() = findViewById(R.id.quality2)
val Activity.quality3: View get() = findViewById(R.id.quality3)
val Activity.rootTimer: View get() = findViewById(R.id.rootTimer)
val Activity.timerOn: View get() = findViewById(R.id.timerOn)
val Activity.toggle_flash2: ImageView get() = findViewById(R.id.toggle_flash2)
val Activity.tv10s: TextView get() = findViewById(R.id.tv10s)
val Activity.tv1x: TextView get() = findViewById(R.id.tv1x)
val Activity.tv2x: TextView get() = findViewById(R.id.tv2x)
val Activity.tv3s: TextView get() = findViewById(R.id.tv3s)
val Activity.tv5: TextView get() = findViewById(R.id.tv5)
val Activity.tvImage: TextView get() = findViewById(R.id.tvImage)
/**
 * Reads inside a loop or a per-frame callback repeat the lookup each time; keep the result in a
 * local where that matters.
 */
val Activity.tvTime270: TextView get() = findViewById(R.id.tvTime270)
val Activity.tvTime90: TextView get() = findViewById(R.id.tvTime90)
val Activity.tvTimeHandler: TextView get() = findViewById(R.id.tvTimeHandler)
val Activity.tvTimerOff: TextView get() = findViewById(R.id.tvTimerOff)
val Activity.tvVideo: TextView get() = findViewById(R.id.tvVideo)
val Activity.txt_second: TextView get() = findViewById(R.id.txt_second)
val Activity.video_rec_curr_timer: TextView get() = findViewById(R.id.video_rec_curr_timer)
val Activity.viewHandler: View get() = findViewById(R.id.viewHandler)
/**
 * Typed as ViewGroup so children can be added or removed without a cast.
 */
val Activity.view_holder: ViewGroup get() = findViewById(R.id.view_holder)
