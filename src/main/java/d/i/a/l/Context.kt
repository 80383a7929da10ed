package d.i.a.l

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import utils.formatRecordingTime

/** Shows the string resource as a short message. */
fun Context.toast(resId: Int) = Toast.makeText(applicationContext, resId, Toast.LENGTH_SHORT).show()

/** Shows the text as a short message. */
fun Context.toast(text: String) = Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()

/** The Android permission behind the app's permission id: 2 storage, 3 camera, 4 microphone. */
fun Context.getPermissionString(permId: Int): String = when (permId) {
    2 -> when {
        Build.VERSION.SDK_INT >= 33 -> Manifest.permission.READ_MEDIA_IMAGES
        Build.VERSION.SDK_INT >= 29 -> Manifest.permission.READ_EXTERNAL_STORAGE
        else -> Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
    3 -> Manifest.permission.CAMERA
    4 -> Manifest.permission.RECORD_AUDIO
    else -> ""
}

/** True when the permission behind the id is granted. */
fun Context.hasPermission(permId: Int): Boolean =
    ContextCompat.checkSelfPermission(this, getPermissionString(permId)) == PackageManager.PERMISSION_GRANTED

/** Id of the newest item of the media collection [uri], 0 when it holds none. */
fun Context.getLatestMediaId(uri: Uri): Long = contentResolver.query(
    uri, arrayOf(MediaStore.MediaColumns._ID), null, null,
    "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
)?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L

/**
 * Makes the files known to the media store, then runs [callback] (on the scanner's thread when a
 * scan was needed). Files the store already lists need no scan.
 */
fun Context.rescanPaths(paths: List<String>, callback: () -> Unit) {
    val toScan = paths.filter { !isInMediaStore(it) }
    if (toScan.isEmpty()) {
        callback()
        return
    }
    val left = AtomicInteger(toScan.size)
    MediaScannerConnection.scanFile(applicationContext, toScan.toTypedArray(), null) { _, _ ->
        if (left.decrementAndGet() == 0) callback()
    }
}

private fun Context.isInMediaStore(path: String): Boolean = contentResolver.query(
    MediaStore.Files.getContentUri("external"), arrayOf(MediaStore.MediaColumns._ID),
    "${MediaStore.MediaColumns.DATA} = ?", arrayOf(path), null
)?.use { it.count > 0 } ?: false

/** A count of seconds as a recording time: mm:ss, or h:mm:ss from an hour on. */
fun Int.toDurationText(): String = formatRecordingTime(this, false)
