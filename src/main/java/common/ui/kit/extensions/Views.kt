package common.ui.kit.extensions

import android.view.View
import d.i.a.l.beGone

/** Hides the view (GONE). */
fun View.hide() = beGone()
