/*
 * Re-exports the guarded click helper in this package, forwarding delay and action unchanged.
 */
package common.camera.app.base.core.util

import android.view.View
import camera.app.core.base.common.helpers.clickWithDelay as guardedClick

fun View.clickWithDelay(delay: Long, action: () -> Unit) = guardedClick(delay, action)
