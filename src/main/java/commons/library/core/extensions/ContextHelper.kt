package commons.library.core.extensions

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object ContextHelper {
    /** The file path behind a media content URI, or null when there is none. */
    fun getRealPathFromURI(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: Exception) {
        null
    }
}
