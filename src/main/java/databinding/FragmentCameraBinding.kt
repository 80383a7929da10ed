/*
 * Binds the camera screen's layout by hand: inflate builds the tree with no parent and casts its
 * root to ConstraintLayout, and the constructor finds each view by id once. The timer menu, flash
 * menu and QR overlay are included layouts. Their roots are found here and handed to small binding
 * classes, which look up their own children only inside those roots. Every lookup happens at
 * construction, so a missing id fails then rather than on first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.velmelix.icamera.cameraios.iphonecamera.R
import views.QrBoxView

/** View binding of res/layout/fragment_camera.xml (root: cameraRoot). */
class FragmentCameraBinding private constructor(val root: ConstraintLayout) {
    /**
     * The same object as root, exposed under the layout root's id name.
     */
    val cameraRoot = root
    /**
     * Each typed field, such as TextureView, QrBoxView or TabLayout, needs the view at that id to
     * be of that class or a subclass; otherwise construction throws ClassCastException.
     */
    val previewView: TextureView = root.findViewById(R.id.previewView)
    val gridLine1: View = root.findViewById(R.id.gridLine1)
    val gridLine2: View = root.findViewById(R.id.gridLine2)
    val gridLine3: View = root.findViewById(R.id.gridLine3)
    val gridLine4: View = root.findViewById(R.id.gridLine4)
    val qrBoxView: QrBoxView = root.findViewById(R.id.qrBoxView)
    val captureFlashView: View = root.findViewById(R.id.captureFlashView)
    val timerText: TextView = root.findViewById(R.id.timerText)
    val layoutTop: View = root.findViewById(R.id.layoutTop)
    val ivChangeFlash: ImageView = root.findViewById(R.id.ivChangeFlash)
    val tvTimer: TextView = root.findViewById(R.id.tvTimer)
    val videoRecCurrTimer: TextView = root.findViewById(R.id.videoRecCurrTimer)
    val ivMenu: ImageView = root.findViewById(R.id.ivMenu)
    val tvHD: TextView = root.findViewById(R.id.tvHD)
    val btnResolution: View = root.findViewById(R.id.btnResolution)
    val ivFilterOn: ImageView = root.findViewById(R.id.ivFilterOn)
    val ivSetting: View = root.findViewById(R.id.ivSetting)
    val videoRecTimer2: TextView = root.findViewById(R.id.videoRecTimer2)
    val videoRecTimer3: TextView = root.findViewById(R.id.videoRecTimer3)
    val layOutZoom: View = root.findViewById(R.id.layOutZoom)
    val tvZoom05x: TextView = root.findViewById(R.id.tvZoom05x)
    val tvZoom1x: TextView = root.findViewById(R.id.tvZoom1x)
    val tvZoom2x: TextView = root.findViewById(R.id.tvZoom2x)
    val layoutFilters: View = root.findViewById(R.id.layoutFilters)
    val rvFilters: RecyclerView = root.findViewById(R.id.rvFilters)
    val btnCloseFilters: View = root.findViewById(R.id.btnCloseFilters)
    val menuView: View = root.findViewById(R.id.menuView)
    val toggleFlash2: View = root.findViewById(R.id.toggleFlash2)
    val timerOn: View = root.findViewById(R.id.timerOn)
    val ivGird: ImageView = root.findViewById(R.id.ivGird)
    val ivFilter: ImageView = root.findViewById(R.id.ivFilter)
    val btnResolution2: View = root.findViewById(R.id.btnResolution2)
    /**
     * The timer menu's children are searched for from the included root downward, so a matching id
     * elsewhere in the screen is not picked up.
     */
    val timerMenu = TimerMenuBinding(root.findViewById(R.id.timerMenu))
    val flashMenu = FlashMenuBinding(root.findViewById(R.id.flashMenu))
    val qrOverlay = QrOverlayBinding(root.findViewById(R.id.qrOverlay))
    val cameraModeHolder: View = root.findViewById(R.id.cameraModeHolder)
    val cameraModeTab2: View = root.findViewById(R.id.cameraModeTab2)
    val tvVideo: TextView = root.findViewById(R.id.tvVideo)
    val tvPhoto: TextView = root.findViewById(R.id.tvPhoto)
    val cameraModeTab: TabLayout = root.findViewById(R.id.cameraModeTab)
    val lastPhotoVideoPreview: ImageView = root.findViewById(R.id.lastPhotoVideoPreview)
    val shutter: ImageView = root.findViewById(R.id.shutter)
    val toggleCamera: View = root.findViewById(R.id.toggleCamera)

    companion object {
        // With a null parent, no LayoutParams are built from the root's layout_ attributes until
        // the root is added to a container; the cast throws if the layout's root isn't a
        // ConstraintLayout.
        fun inflate(inflater: LayoutInflater) =
            FragmentCameraBinding(inflater.inflate(R.layout.fragment_camera, null, false) as ConstraintLayout)
    }
}

/** res/layout/camera_timer_menu.xml, included as timerMenu. */
class TimerMenuBinding(val rootTimer: View) {
    /**
     * Each lookup is confined to the subtree under rootTimer.
     */
    val tvTimerOff: TextView = rootTimer.findViewById(R.id.tvTimerOff)
    val tvTimer3: TextView = rootTimer.findViewById(R.id.tvTimer3)
    val tvTimer10: TextView = rootTimer.findViewById(R.id.tvTimer10)
    val btnCloseTimer: View = rootTimer.findViewById(R.id.btnCloseTimer)
}

/** res/layout/camera_flash_menu.xml, included as flashMenu. */
class FlashMenuBinding(val rootFlash: View) {
    val tvFlashOff: TextView = rootFlash.findViewById(R.id.tvFlashOff)
    val tvFLashON: TextView = rootFlash.findViewById(R.id.tvFLashON)
    val tvFlashAuTo: TextView = rootFlash.findViewById(R.id.tvFlashAuTo)
    val tvAllFlash: TextView = rootFlash.findViewById(R.id.tvAllFlash)
    val btnCloseFlash: View = rootFlash.findViewById(R.id.btnCloseFlash)
}

/** res/layout/camera_qr_overlay.xml, included as qrOverlay; the panel is its root. */
class QrOverlayBinding(val root: View) {
    /**
     * qrOverlayRoot and root are the same view, the included overlay's root.
     */
    val qrOverlayRoot = root
    val qrLinkPill: View = root.findViewById(R.id.qrLinkPill)
    val tvQrLink: TextView = root.findViewById(R.id.tvQrLink)
    val btnQrActions: View = root.findViewById(R.id.btnQrActions)
    val ivQrLinkClose: View = root.findViewById(R.id.ivQrLinkClose)
}
