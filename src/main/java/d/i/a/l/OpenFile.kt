@file:JvmName("OpenFile")

package d.i.a.l

import android.app.Activity
import commons.library.core.extensions.ActivityHelper

/** Opens the file at [path] in another app (ActivityHelper.openPath). */
fun Activity.openPath(path: String, forceChooser: Boolean, applicationId: String) =
    ActivityHelper.openPath(this, path, forceChooser, applicationId)
