package utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import common.isVisible
import common.setDebouncedClick

fun View.isShowing() = isVisible()

fun View.setOnSingleClick(interval: Long, action: () -> Unit) = setDebouncedClick(interval, action)

fun View.setOnSafeClick(interval: Long, action: () -> Unit) = setDebouncedClick(interval, action)

fun View.setOnDebounceClick(interval: Long = 500L, action: () -> Unit) = setDebouncedClick(interval, action)

object ViewExt {
    fun isViewVisible(v: View) = v.isVisible()

    /** Whether the device has a network that reaches the internet. */
    fun isOnline(v: View): Boolean {
        val manager = v.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun clickDebounced(v: View, interval: Long = 500L, action: () -> Unit) = v.setDebouncedClick(interval, action)

    fun clickThrottled(v: View, interval: Long, action: () -> Unit) = v.setDebouncedClick(interval, action)

    fun safeClick(v: View, interval: Long, action: () -> Unit) = v.setDebouncedClick(interval, action)

    fun safeClickLayout(v: View, interval: Long, action: () -> Unit) = v.setDebouncedClick(interval, action)

    fun safeClickImage(v: View, interval: Long, action: () -> Unit) = v.setDebouncedClick(interval, action)

    fun safeClickButton(v: View, interval: Long = 500L, action: () -> Unit) = v.setDebouncedClick(interval, action)
}
