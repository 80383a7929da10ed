package com.velmelix.icamera.cameraios.iphonecamera

/**
 * Holds the one pending permission callback between CameraFragment's request and the result that
 * MainActivity receives.
 */
object PermissionHolder {
    private var askingPermissions = false
    private var permissionCallback: ((Boolean) -> Unit)? = null

    fun isAskingPermissions(): Boolean = askingPermissions

    fun setAskingPermissions(asking: Boolean) {
        askingPermissions = asking
    }

    fun getPermissionCallback(): ((Boolean) -> Unit)? = permissionCallback

    fun setPermissionCallback(callback: ((Boolean) -> Unit)?) {
        permissionCallback = callback
    }

    /** Fits in 16 bits, as FragmentActivity requires of request codes. */
    fun getRequestCode(): Int = 1001
}
