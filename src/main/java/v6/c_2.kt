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
 * (posted when already granted), so the denied callback set with [a] after the call receives it.
 */
class c_2 private constructor() {
    private var onDenied: (List<String>) -> Unit = {}

    fun a(onDenied: (List<String>) -> Unit): c_2 = also { it.onDenied = onDenied }

    companion object {
        fun a(fragment: Fragment, permissions: Array<String>, onGranted: () -> Unit): c_2 {
            val request = c_2()
            val activity = fragment.requireActivity()
            val answer = { granted: Boolean -> if (granted) onGranted() else request.onDenied(permissions.toList()) }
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
