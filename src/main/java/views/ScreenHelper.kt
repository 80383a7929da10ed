package views

import android.app.Activity
import extensions.navigationBarHeight

object ScreenHelper {
    fun getNavigationBarHeight(act: Activity) = act.navigationBarHeight
}
