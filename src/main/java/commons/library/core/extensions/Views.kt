package commons.library.core.extensions

import android.view.View
import d.i.a.l.beGone
import d.i.a.l.beVisible

/** Hides the view (GONE). */
fun View.gone() = beGone()

fun View.show() = beVisible()
