package com.velmelix.icamera.cameraios.iphonecamera

import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import java.security.Permission
import java.time.Duration

/** The app's user has granted its permissions; the device has a back and a front camera. */
fun grantPermissionsAndAddCameras() {
    val app = RuntimeEnvironment.getApplication()
    val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    shadowOf(app).grantPermissions(*permissions!!)
    for ((id, facing) in listOf(0 to Camera.CameraInfo.CAMERA_FACING_BACK, 1 to Camera.CameraInfo.CAMERA_FACING_FRONT)) {
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 90 })
    }
}

/** Starts MainActivity; [grant]: for a user who has granted the permissions, with two cameras. */
fun startMain(grant: Boolean = true): ActivityController<MainActivity> {
    if (grant) grantPermissionsAndAddCameras()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val FragmentActivity.navHost get() = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
val FragmentActivity.nav: NavController get() = navHost.navController
val FragmentActivity.shownFragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** The status the action passes to System.exit, or null if it doesn't call it. */
@Suppress("DEPRECATION", "removal")
fun exitStatusOf(action: () -> Unit): Int? {
    var status: Int? = null
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(code: Int) {
            status = code
            throw SecurityException("exit $code")
        }
    })
    try {
        action()
    } catch (e: SecurityException) {
    } finally {
        System.setSecurityManager(null)
    }
    return status
}
