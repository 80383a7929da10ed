/*
 * Runs a once-per-second countdown on a shared counter and fires the capture when it passes zero.
 * A Handler bound to the running thread's looper reposts this runnable while the count is still
 * non-negative. The negative branch hides the timer views and calls updateCaptureButtons(true). It
 * then asks the camera view for a picture, skipping that step when getCameraView returns null.
 * Last, it starts the overlay flash.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lib.commons.android.extensions.hide

// Ticks the timer label down once per second; at zero hides the overlay, takes the picture and flashes the screen.
class CaptureCountdownRunnableAlt(private val counter: Ref.IntRef, private val activity: CameraActivity) : Runnable {
    override fun run() {
        // Starting from 2, the runs show 1 and then 0, and the third run captures.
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
            // The end action chains the fade-out, so the overlay always goes back to alpha 0 once
            // it reaches 0.8.
            activity.findViewById<ImageView>(R.id.capture_black_screen).animate().alpha(0.8f).setDuration(CameraActivity.getFadeDuration(activity)).withEndAction {
                CaptureCountdownRunnableAlt.fadeOutBlackScreen(activity)
            }.start()
        }
    }

    companion object {
        fun fadeOutBlackScreen(activity: CameraActivity) {
            activity.findViewById<ImageView>(R.id.capture_black_screen).animate().alpha(0f).setDuration(CameraActivity.getFadeDuration(activity)).start()
        }
    }
}
