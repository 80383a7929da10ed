package v6

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velmelix.icamera.cameraios.iphonecamera.PermissionHolder

/**
 * Asks for permissions through MainActivity's route (PermissionHolder). The answer comes later
 * (posted when already granted), so the denied callback set with [onDenied] after the call receives it.
 */
class PermissionRequest private constructor() {
    private var deniedCallback: (List<String>) -> Unit = {}

    fun onDenied(callback: (List<String>) -> Unit): PermissionRequest = also { it.deniedCallback = callback }

    companion object {
        fun request(fragment: Fragment, permissions: Array<String>, onGranted: () -> Unit): PermissionRequest {
            val request = PermissionRequest()
            val activity = fragment.requireActivity()
            val answer = { granted: Boolean -> if (granted) onGranted() else request.deniedCallback(permissions.toList()) }
            if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
                Handler(Looper.getMainLooper()).post { answer(true) }
            } else {
                PermissionHolder.setAskingPermissions(true)
                PermissionHolder.setPermissionCallback(answer)
                ActivityCompat.requestPermissions(activity, permissions, PermissionHolder.getRequestCode())
            }
            return request
        }
    }
}
