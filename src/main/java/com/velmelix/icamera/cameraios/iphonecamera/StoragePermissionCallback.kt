/*
 * Maps a storage permission result to the next step. A grant sets up the camera view and then its
 * click handlers. A refusal shows a toast and finishes the activity.
 */
package com.velmelix.icamera.cameraios.iphonecamera

import lib.commons.android.extensions.toast

class StoragePermissionCallback(private val activity: CameraActivity) : (Boolean) -> Unit {
    private fun handlePermissionResult(granted: Boolean) {
        if (granted) {
            CameraActivity.initCameraView(activity)
            CameraActivity.setupClicks(activity)
        } else {
            activity.toast(R.string.no_storage_permissions)
            activity.finish()
        }
    }

    override fun invoke(granted: Boolean) {
        handlePermissionResult(granted)
    }
}
