package common

import android.os.SystemClock
import android.view.View

fun View.isVisible(): Boolean = visibility == View.VISIBLE

/** Runs [action] on a click, then ignores clicks for [interval] ms; replaces any earlier listener. */
fun View.setDebouncedClick(interval: Long, action: () -> Unit) {
    var last = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= interval) {
            last = now
            action()
        }
    }
}

fun View.setThrottledClick(interval: Long, action: () -> Unit) = setDebouncedClick(interval, action)
