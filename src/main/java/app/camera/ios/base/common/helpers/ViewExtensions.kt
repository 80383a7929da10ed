/*
 * Three click helpers that differ only in name, each forwarding the same delay and action to
 * clickWithDelay, plus a check that ConnectivityManager reports an active, connected network.
 */
@file:JvmName("ViewExtensions")

package app.camera.ios.base.common.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import camera.app.core.base.common.helpers.clickWithDelay

fun View.onClick(delay: Long, action: () -> Unit) = clickWithDelay(delay, action)

fun View.onSingleClick(delay: Long, action: () -> Unit) = clickWithDelay(delay, action)

fun View.clickWithDebounce(delay: Long, action: () -> Unit) = clickWithDelay(delay, action)

/** A network connection is up. */
@Suppress("DEPRECATION")
fun View.hasNetwork(): Boolean =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
