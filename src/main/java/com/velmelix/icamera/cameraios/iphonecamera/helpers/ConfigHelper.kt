/*
 * Gives object-style access to the context's config extension property.
 */
package com.velmelix.icamera.cameraios.iphonecamera.helpers

import android.content.Context
import app.camera.ios.base.common.helpers.config

object ConfigHelper {
    fun getConfig(context: Context) = context.config
}
