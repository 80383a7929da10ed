package com.velmelix.icamera.cameraios.iphonecamera.helpers

import camera.app.core.base.common.helpers.AppState as CameraState

/** The gallery's run-time state. This run's photos and the video mode are the camera screen's. */
object AppState {
    val recentImages: MutableList<String> get() = CameraState.savedPaths

    var selectedImage: String? = null

    /** The next tab switch waits for an interstitial. */
    var isShowAd = false

    val isVideoMode: Boolean get() = CameraState.isVideoMode()
}
