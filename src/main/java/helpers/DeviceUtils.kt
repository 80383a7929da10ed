/*
 * Object-style entry points that forward to the extension functions: a real file path for a URI,
 * the navigation bar height, and opening a path with ActivityHelper.
 */
package helpers

import android.app.Activity
import android.content.Context
import android.net.Uri
import extensions.getRealPath
import extensions.navBarHeight
import extensions.openPath

object DeviceUtils {
    fun getFilePath(context: Context, uri: Uri) = context.getRealPath(uri)

    fun getNavigationBarHeight(activity: Activity) = activity.navBarHeight()
}

object FileOpener {
    fun openPath(activity: Activity, path: String, forceChooser: Boolean, applicationId: String) =
        activity.openPath(path, forceChooser, applicationId)
}
