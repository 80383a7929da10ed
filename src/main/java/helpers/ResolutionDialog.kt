/*
 * A single-choice dialog of capture sizes. The title names photo or video and the front or back
 * camera. indexOf finds the checked row by width and height, and gives -1, with nothing checked,
 * when selected is not in the list.
 */
package helpers

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.velmelix.icamera.cameraios.iphonecamera.R
import models.ResolutionOption

/** Lists the sizes with the selected one checked; a pick reports its index and isPhotoCapture. */
fun showResolutionDialog(
    activity: Activity,
    selected: ResolutionOption,
    resolutions: List<ResolutionOption>,
    isPhotoCapture: Boolean,
    isFrontCamera: Boolean,
    onSelect: (Int, Boolean) -> Unit
) = AlertDialog.Builder(activity)
    .setTitle(activity.getString(
        if (isPhotoCapture) R.string.photo_resolution else R.string.video_resolution,
        activity.getString(if (isFrontCamera) R.string.front_camera else R.string.back_camera)))
    .setSingleChoiceItems(resolutions.map { it.title }.toTypedArray(), resolutions.indexOf(selected)) { dialog, which ->
        dialog.dismiss()
        // which is an index into resolutions as passed; isPhotoCapture is echoed back unchanged.
        onSelect(which, isPhotoCapture)
    }
    .setNegativeButton(android.R.string.cancel, null)
    .show()
