package helpers

import android.view.View
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import common.setDebouncedClick

/** The guarded click: runs action, then ignores clicks for interval ms (common.setDebouncedClick). */
fun View.setOnDebounceClick(interval: Long, action: () -> Unit) = setDebouncedClick(interval, action)

fun View.setOnThrottleClick(interval: Long, action: () -> Unit) = setOnDebounceClick(interval, action)

fun View.setOnBounceClick(interval: Long = 300L, action: () -> Unit) = setOnDebounceClick(interval) {
    YoYo.with(Techniques.Pulse).duration(interval).playOn(this)
    action()
}

fun View.scaleTo(scale: Float) {
    animate().scaleX(scale).scaleY(scale).setDuration(150L).start()
}

/** Visible at once, then fades in; a pending fade-out is dropped. */
fun View.showWithFade(duration: Long) {
    animate().cancel()
    visibility = View.VISIBLE
    alpha = 0f
    animate().alpha(1f).setDuration(duration).start()
}

/** Fades out, then GONE with alpha back at 1. */
fun View.hideWithFade(duration: Long) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.GONE
        alpha = 1f
    }.start()
}

/** Visible at once, then slides down into place. */
fun View.showWithSlide(duration: Long) {
    animate().cancel()
    visibility = View.VISIBLE
    translationY = height / 2f
    alpha = 0f
    animate().translationY(0f).alpha(1f).setDuration(duration).start()
}

/** Slides away, then GONE, with the translation reset. */
fun View.hideWithSlide(duration: Long) {
    animate().cancel()
    animate().translationY(height / 2f).alpha(0f).setDuration(duration).withEndAction {
        visibility = View.GONE
        translationY = 0f
        alpha = 1f
    }.start()
}
