package commons.library.core.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.velmelix.icamera.cameraios.iphonecamera.R
import java.io.File

object ActivityHelper {
    /**
     * Opens the file at [path] in an app that views its type (through a chooser with
     * [forceChooser]), handing it over by the app's FileProvider, `<applicationId>.provider`.
     */
    fun openPath(activity: Activity, path: String, forceChooser: Boolean, applicationId: String) {
        val file = File(path)
        val uri = FileProvider.getUriForFile(activity, "$applicationId.provider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(if (forceChooser) Intent.createChooser(view, null) else view)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
        }
    }
}
