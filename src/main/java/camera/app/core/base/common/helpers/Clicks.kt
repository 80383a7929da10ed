package camera.app.core.base.common.helpers

import android.view.View
import android.widget.TextView
import common.setDebouncedClick

/** Runs [action] on a tap; further taps within [delay] ms of the last accepted one are ignored. */
fun View.clickWithDelay(delay: Long, action: () -> Unit) = setDebouncedClick(delay, action)

/** Scales the label, as the chosen one of a row of labels is shown larger. */
fun setTextScale(view: TextView, scale: Float) {
    view.scaleX = scale
    view.scaleY = scale
}
