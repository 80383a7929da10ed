/*
 * Gives the gallery screen typed access to fragment_video: inflate builds the tree and attaches it
 * only on request. The private constructor then resolves each field by id once, so every id listed
 * here must exist in that layout.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The views of fragment_video that VideoFragment uses, bound by id. */
class FragmentVideoBinding private constructor(val root: View) {
    val rootLayout: View = root
    val rlTop: View = root.findViewById(R.id.rlTop)
    val ivCamera: View = root.findViewById(R.id.ivCamera)
    val tvGallery: View = root.findViewById(R.id.tvGallery)
    /**
     * The lists, the pager and the ad container keep their concrete types so callers can set
     * adapters or add child views without casting.
     */
    val rvImages: RecyclerView = root.findViewById(R.id.rvImages)
    val rvVideos: RecyclerView = root.findViewById(R.id.rvVideos)
    val tvEmpty: View = root.findViewById(R.id.tvEmpty)
    val tvAdLabel: View = root.findViewById(R.id.tvAdLabel)
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val viewBottom: View = root.findViewById(R.id.viewBottom)
    val bgRecent: View = root.findViewById(R.id.bgRecent)
    val tabImage: TextView = root.findViewById(R.id.tabImage)
    val tabVideo: TextView = root.findViewById(R.id.tabVideo)
    val ivPhotoVideo: ImageView = root.findViewById(R.id.ivPhotoVideo)
    val rlActions: View = root.findViewById(R.id.rlActions)
    val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)
    val rlBottom: View = root.findViewById(R.id.rlBottom)
    val tvEdit: View = root.findViewById(R.id.tvEdit)
    val ivDelete: View = root.findViewById(R.id.ivDelete)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentVideoBinding {
            // As in the settings binding, false keeps root as the returned view; addView below
            // attaches it when asked, and a null parent attaches nothing.
            val root = inflater.inflate(R.layout.fragment_video, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentVideoBinding(root)
        }
    }
}
