package utils

import android.net.ConnectivityManager
import android.view.View
import common.isVisible
import common.setDebouncedClick

/** View helpers of the settings and video screens; the click guards are common.setDebouncedClick. */
object ViewExt {
    fun isViewVisible(v: View) = v.isVisible()

    @Suppress("DEPRECATION")
    fun isOnline(v: View): Boolean =
        v.context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

    fun clickDebounced(v: View, intervalMs: Long = 500L, action: () -> Unit) = v.setDebouncedClick(intervalMs, action)

    fun clickThrottled(v: View, intervalMs: Long, action: () -> Unit) = clickDebounced(v, intervalMs, action)

    fun safeClick(v: View, intervalMs: Long, action: () -> Unit) = clickDebounced(v, intervalMs, action)

    fun safeClickLayout(v: View, intervalMs: Long, action: () -> Unit) = clickDebounced(v, intervalMs, action)

    fun safeClickImage(v: View, intervalMs: Long, action: () -> Unit) = clickDebounced(v, intervalMs, action)

    fun safeClickButton(v: View, intervalMs: Long = 500L, action: () -> Unit) = clickDebounced(v, intervalMs, action)
}
