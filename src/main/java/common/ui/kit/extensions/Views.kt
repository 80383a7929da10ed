package common.ui.kit.extensions

import android.view.View
import d.i.a.l.a

/** Hides the view (GONE). */
fun View.hide() = a()
