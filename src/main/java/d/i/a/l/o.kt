@file:JvmName("o")

package d.i.a.l

import android.view.View
import android.widget.ImageView

/** Hides the view (GONE). */
fun View.a() {
    visibility = View.GONE
}

/** Hides the view but keeps its space (INVISIBLE). */
fun View.b() {
    visibility = View.INVISIBLE
}

/** Hides the view when [hide] is true, shows it otherwise. */
fun View.c(hide: Boolean) = if (hide) a() else d()

/** Shows the view. */
fun View.d() {
    visibility = View.VISIBLE
}

/** Shows the view when [show] is true, hides it (GONE) otherwise. */
fun View.e(show: Boolean) = c(!show)

/** Tints the icon with [color]. */
fun ImageView.a(color: Int) = setColorFilter(color)
