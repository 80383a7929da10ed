package com.velmelix.icamera.cameraios.iphonecamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app in its host (the README's start command, not a test):
 * `mvn -q -B test -Dtest=AppStart [-Dstart.activity=CameraActivity]`. The user has granted the
 * app's permissions and the device has a back and a front camera. Prints each shown view of the
 * resumed activity's window and writes the window to target/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        grantPermissionsAndAddCameras()
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("start.activity")?.takeIf { it.isNotBlank() } ?: "MainActivity"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("${app.packageName}.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        println("$name, resumed:")
        printShown(window, "  ")
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File("target/$name.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window (${window.width}x${window.height} px): $png")
    }

    private fun printShown(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id == View.NO_ID || view.id ushr 24 == 0) "" else try {
            " #" + view.resources.getResourceEntryName(view.id)
        } catch (e: Exception) {
            ""
        }
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printShown(view.getChildAt(i), "$indent  ")
    }
}
