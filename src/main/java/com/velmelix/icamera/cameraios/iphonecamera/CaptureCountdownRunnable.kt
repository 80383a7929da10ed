/*
 * Counts a shared timer down once per second and, when it runs out, triggers the capture. Each run
 * decrements the Ref.IntRef, so its owner sees every new count. While the count stays at zero or
 * above, the run reposts itself. Once the count goes negative, it hides the label and overlay,
 * re-enables the capture buttons, takes a picture and flashes the black screen.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lib.commons.android.extensions.hide

// Ticks the timer label down once per second; at zero hides the overlay, takes the picture and flashes the screen.
class CaptureCountdownRunnable(private val counter: Ref.IntRef, private val activity: CameraActivity) : Runnable {
    override fun run() {
        // The decrement happens before the check, so starting from 3 the runs show 2, 1 and 0, and
        // the fourth run takes the picture.
        --counter.element
        if (counter.element >= 0) {
            try {
                activity.findViewById<TextView>(R.id.txt_second).text = "${counter.element}"
            } catch (ignored: Exception) {
            }
            Handler().postDelayed(this, 1000)
        } else {
            activity.findViewById<View>(R.id.viewHandler)?.hide()
            activity.findViewById<TextView>(R.id.txt_second)?.hide()
            activity.updateCaptureButtons(true)
            CameraActivity.getCameraView(activity)?.takePicture()
            activity.findViewById<ImageView>(R.id.capture_black_screen).animate().alpha(0.8f).setDuration(CameraActivity.getFadeDuration(activity)).withEndAction {
                CaptureCountdownRunnable.fadeOutBlackScreen(activity)
            }.start()
        }
    }

    companion object {
        /**
         * Completes the flash by fading the overlay from 0.8 back to 0, using the activity's fade
         * duration.
         */
        fun fadeOutBlackScreen(activity: CameraActivity) {
            activity.findViewById<ImageView>(R.id.capture_black_screen).animate().alpha(0f).setDuration(CameraActivity.getFadeDuration(activity)).start()
        }
    }
}
