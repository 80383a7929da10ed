/*
 * Alternate names that forward unchanged to existing helpers: a bottom-sheet alias, visibility and
 * real-path lookups, the navigation bar height, and opening a path through ActivityHelper.
 */
package extensions

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import commons.library.core.extensions.ActivityHelper
import helpers.MyAdsBottomSheet

typealias AdsBottomSheet = MyAdsBottomSheet

fun View.isVisible() = isViewVisible()

fun Context.getRealPath(uri: Uri) = getRealPathFromUri(uri)

fun Activity.navBarHeight() = navigationBarHeight

fun Activity.openPath(path: String, forceChooser: Boolean, applicationId: String) =
    ActivityHelper.openPath(this, path, forceChooser, applicationId)
