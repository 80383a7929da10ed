package views

import android.view.View
import extensions.beGone
import extensions.beVisible
import extensions.beVisibleIf

object ViewVisibility {
    fun hide(v: View) = v.beGone()

    fun collapse(v: View) = v.beGone()

    fun show(v: View) = v.beVisible()

    fun applyVisibility(v: View, visible: Boolean) = v.beVisibleIf(visible)
}
