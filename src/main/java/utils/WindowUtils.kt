package utils

import android.app.Activity

object WindowUtils {
    /** The status bar's height in px, 0 where the system names none. */
    fun statusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
