package camera.app.core.base.common.implementations

import android.content.Context
import android.hardware.Camera

/** What the device's cameras offer. */
class CameraImpl(context: Context) {
    @Suppress("DEPRECATION")
    fun numberOfCameras(): Int = Camera.getNumberOfCameras()
}
