package com.velmelix.icamera.cameraios.iphonecamera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Camera
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera

/** CameraActivity, started by a user who has granted its permissions, on a device with a back camera. */
fun startCamera(): CameraActivity {
    val app = RuntimeEnvironment.getApplication()
    ShadowCamera.clearCameraInfo()
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().also { it.facing = Camera.CameraInfo.CAMERA_FACING_BACK; it.orientation = 90 })
    app.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE).edit().putInt("first_run_state", 1).commit()
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO)
    return Robolectric.buildActivity(CameraActivity::class.java).setup().get().also { idle() }
}

/** The screen that [action] on [camera] starts, started with the intent the camera sent. */
fun <T : Activity> fromCamera(type: Class<T>, camera: CameraActivity = startCamera(), action: CameraActivity.() -> Unit): ActivityController<T> {
    val app = RuntimeEnvironment.getApplication()
    while (shadowOf(app).nextStartedActivity != null) continue
    camera.action()
    idle(500)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup()
}
