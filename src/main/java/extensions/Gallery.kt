package extensions

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import helpers.MyAdsBottomSheet

typealias AdsBottomSheet = MyAdsBottomSheet

fun View.isVisible() = isViewVisible()

fun Context.getRealPath(uri: Uri) = getRealPathFromUri(uri)

fun Activity.navBarHeight() = navigationBarHeight

/**
 * Opens a media file in another app: ACTION_VIEW on the file's MediaStore uri with a read grant
 * (which needs no FileProvider, so applicationId names no authority), in a chooser when
 * forceChooser. A path MediaStore doesn't hold opens nothing.
 */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
fun Activity.openPath(path: String, forceChooser: Boolean, applicationId: String) {
    for ((collection, type) in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image/*", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "video/*")) {
        val id = contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DATA} = ?", arrayOf(path), null)?.use {
            if (it.moveToFirst()) it.getLong(0) else null
        } ?: continue
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(collection, id), type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(if (forceChooser) Intent.createChooser(intent, null) else intent)
        return
    }
}
