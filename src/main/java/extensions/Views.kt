/*
 * View helpers in the be- style. beVisibleIf(false) goes through beGone, not beInvisible, which is
 * the only helper here that sets INVISIBLE.
 */
package extensions

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import common.isVisible
import utils.hide
import utils.show

fun ImageView.applyColorFilter(color: Int) = setColorFilter(color, PorterDuff.Mode.SRC_IN)

fun View.beEnabled() {
    isEnabled = true
}

fun View.beDisabled() {
    isEnabled = false
}

fun View.beVisible() = show()

fun View.beInvisible() {
    visibility = View.INVISIBLE
}

fun View.beGone() = hide()

fun View.beVisibleIf(visible: Boolean) = if (visible) beVisible() else beGone()

fun View.isViewVisible() = isVisible()
