/*
 * Object wrappers over the be- extensions; setVisible(v, false) hides through beGone, not
 * beInvisible.
 */
package helpers

import android.view.View
import extensions.beGone
import extensions.beInvisible
import extensions.beVisible
import extensions.beVisibleIf

object ViewVisibility {
    fun gone(v: View) = v.beGone()

    fun invisible(v: View) = v.beInvisible()

    fun visible(v: View) = v.beVisible()

    fun setVisible(v: View, visible: Boolean) = v.beVisibleIf(visible)
}
