/*
 * Both helpers forward to clickWithDelay with the same delay and action, so the two names behave
 * identically.
 */
package com.velmelix.icamera.cameraios.iphonecamera.helpers

import android.view.View
import camera.app.core.base.common.helpers.clickWithDelay

object ClickHelper {
    fun setSafeClick(view: View, delay: Long, action: () -> Unit) = view.clickWithDelay(delay, action)

    fun setThrottledClick(view: View, delay: Long, action: () -> Unit) = view.clickWithDelay(delay, action)
}
