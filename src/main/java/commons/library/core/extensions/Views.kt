package commons.library.core.extensions

import android.view.View
import d.i.a.l.a
import d.i.a.l.d

/** Hides the view (GONE). */
fun View.gone() = a()

fun View.show() = d()
