package camera

import android.net.Uri
import android.view.TextureView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import interfaces.CameraPreview
import java.util.WeakHashMap

/** Builds the camera controller of the camera screen. */
class CameraPreviewFactory(private val activity: FragmentActivity) {

    /**
     * [previewView] shows the preview and takes taps (focus) and swipes (mode); [beeper] is the
     * screen's countdown beeper (the countdown is the screen's own); [output] is a capture
     * intent's EXTRA_OUTPUT; [initPhotoMode] false starts in video mode. The camera opens and
     * closes with [lifecycle]; a controller built again on the same view replaces the old one.
     */
    fun create(
        previewView: TextureView,
        listener: CameraPreviewListener,
        beeper: Any,
        output: Uri?,
        isCaptureIntent: Boolean,
        initPhotoMode: Boolean,
        lifecycle: Lifecycle,
        owner: LifecycleOwner
    ): CameraPreview {
        controllers.remove(previewView)?.release()
        return CameraPreviewController(activity, previewView, listener, output, isCaptureIntent, initPhotoMode, lifecycle)
            .also { controllers[previewView] = it }
    }

    private companion object {
        val controllers = WeakHashMap<TextureView, CameraPreviewController>()
    }
}
