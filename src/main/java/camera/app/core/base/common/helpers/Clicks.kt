package camera.app.core.base.common.helpers

import android.os.SystemClock
import android.view.View
import android.widget.TextView

/** Runs [action] on a tap; further taps within [delay] ms of the last accepted one are ignored. */
fun View.clickWithDelay(delay: Long, action: () -> Unit) {
    var last = Long.MIN_VALUE / 2
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= delay) {
            last = now
            action()
        }
    }
}

fun View.clickWithDelayAlt(delay: Long, action: () -> Unit) = clickWithDelay(delay, action)

/** Scales the label, as the chosen one of a row of labels is shown larger. */
fun setTextScale(view: TextView, scale: Float) {
    view.scaleX = scale
    view.scaleY = scale
}
