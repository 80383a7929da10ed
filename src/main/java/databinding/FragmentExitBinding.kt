/*
 * Binds the exit screen's layout by hand: inflate builds the tree without attaching it, adds it to
 * the parent if asked, and the constructor then finds each view by id once. The fields are
 * @JvmField, so Java callers read them as public fields rather than through getters.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The views of fragment_exit that ExitFragment uses, bound by id. */
class FragmentExitBinding private constructor(val root: View) {
    /**
     * findViewById also checks root itself, so this is root when the layout's root carries the
     * rootLayout id, and otherwise a view inside it.
     */
    @JvmField val rootLayout: View = root.findViewById(R.id.rootLayout)
    @JvmField val tvVersion: TextView = root.findViewById(R.id.tvVersion)
    @JvmField val llExit: View = root.findViewById(R.id.llExit)
    @JvmField val llRate: View = root.findViewById(R.id.llRate)
    @JvmField val btnBackToCamera: View = root.findViewById(R.id.btnBackToCamera)
    @JvmField val btnSettings: View = root.findViewById(R.id.btnSettings)
    @JvmField val btnPremium: View = root.findViewById(R.id.btnPremium)
    @JvmField val btnRateBackToCamera: View = root.findViewById(R.id.btnRateBackToCamera)
    @JvmField val btnExit: View = root.findViewById(R.id.btnExit)
    @JvmField val btnRateExit: View = root.findViewById(R.id.btnRateExit)
    @JvmField val btnSubmit: View = root.findViewById(R.id.btnSubmit)
    @JvmField val oneStar: ImageView = root.findViewById(R.id.oneStar)
    @JvmField val twoStar: ImageView = root.findViewById(R.id.twoStar)
    @JvmField val threeStar: ImageView = root.findViewById(R.id.threeStar)
    @JvmField val fourStar: ImageView = root.findViewById(R.id.fourStar)
    @JvmField val fiveStar: ImageView = root.findViewById(R.id.fiveStar)
    @JvmField val tvAdLabel: View = root.findViewById(R.id.tvAdLabel)
    /**
     * The view with id bannerContainer must be a FrameLayout or a subclass, or construction throws
     * ClassCastException.
     */
    @JvmField val bannerContainer: FrameLayout = root.findViewById(R.id.bannerContainer)
    @JvmField val viewBottom: View = root.findViewById(R.id.viewBottom)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentExitBinding {
            // Passing false returns the layout's own root, while a non-null parent still supplies
            // its layout params. It is added by hand only when attachToParent is true and parent
            // isn't null.
            val root = inflater.inflate(R.layout.fragment_exit, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentExitBinding(root)
        }
    }
}
