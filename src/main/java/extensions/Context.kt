/*
 * Context helpers the screens share: permission codes mapped to names and checked, MediaStore
 * lookups, media rescans, the navigation bar height and small toast and time shortcuts.
 */
package extensions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.BaseColumns
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import utils.formatRecordingTime

/** The permission behind each request code the screens use. */
fun Context.getPermissionString(code: Int): String = when (code) {
    // Code 2 is the write-storage permission up to Android 9 and the read-storage permission from
    // Android 10.
    2 -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) Manifest.permission.WRITE_EXTERNAL_STORAGE else Manifest.permission.READ_EXTERNAL_STORAGE
    3 -> Manifest.permission.CAMERA
    4 -> Manifest.permission.RECORD_AUDIO
    18 -> Manifest.permission.READ_MEDIA_IMAGES
    19 -> Manifest.permission.READ_MEDIA_VIDEO
    else -> throw IllegalArgumentException("Unknown permission code $code")
}

/**
 * An unmapped code throws from getPermissionString rather than reading as not granted.
 */
fun Context.hasPermission(code: Int) =
    ContextCompat.checkSelfPermission(this, getPermissionString(code)) == PackageManager.PERMISSION_GRANTED

/** The _ID of the newest row in the collection, or 0 when there is none or it can't be read. */
fun Context.getLatestMediaId(uri: Uri): Long = try {
    // Sorting by _ID descending makes the first row the highest id, which is taken as the newest;
    // a null cursor falls through to 0.
    contentResolver.query(uri, arrayOf(BaseColumns._ID), null, null, "${BaseColumns._ID} DESC")?.use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    } ?: 0L
} catch (e: Exception) {
    // Any failure, a permission error included, reads as 0, the same as an empty collection.
    0L
}

@Suppress("DEPRECATION")
fun Context.getRealPathFromUri(uri: Uri): String? =
    contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }

/** Scans the paths into MediaStore; callback runs once, after the last one is done. */
fun Context.rescanPaths(paths: List<String>, callback: () -> Unit) {
    if (paths.isEmpty()) return callback()
    // Counts completions down from paths.size: with three paths the callback fires on the third,
    // at 0. The counter is atomic because completions may arrive off the main thread.
    val left = AtomicInteger(paths.size)
    MediaScannerConnection.scanFile(applicationContext, paths.toTypedArray(), null) { _, _ ->
        if (left.decrementAndGet() == 0) callback()
    }
}

val Context.navigationBarHeight: Int
    get() {
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

fun Context.toast(id: Int, length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, id, length).show()

fun Int.toDurationText() = formatRecordingTime(this, false)
