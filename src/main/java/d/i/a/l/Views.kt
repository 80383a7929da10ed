@file:JvmName("Views")

package d.i.a.l

import android.view.View
import android.widget.ImageView

/** Hides the view (GONE). */
fun View.beGone() {
    visibility = View.GONE
}

/** Hides the view but keeps its space (INVISIBLE). */
fun View.beInvisible() {
    visibility = View.INVISIBLE
}

/** Hides the view when [hide] is true, shows it otherwise. */
fun View.beGoneIf(hide: Boolean) = if (hide) beGone() else beVisible()

/** Shows the view. */
fun View.beVisible() {
    visibility = View.VISIBLE
}

/** Shows the view when [show] is true, hides it (GONE) otherwise. */
fun View.beVisibleIf(show: Boolean) = beGoneIf(!show)

/** Tints the icon with [color]. */
fun ImageView.applyColorFilter(color: Int) = setColorFilter(color)
