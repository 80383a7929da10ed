/*
 * Binds the image screen's layout by hand: inflate builds the tree and may attach it, then the
 * constructor finds each view by id once, so callers read typed fields.
 */
package com.velmelix.icamera.cameraios.iphonecamera.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.velmelix.icamera.cameraios.iphonecamera.R

/** The views of fragment_image that ImageFragment uses, bound by id. */
class FragmentImageBinding private constructor(val root: View) {
    val vInsetRoot: View = root
    /**
     * Each lookup runs once in the constructor; if an id is missing from fragment_image, the
     * assignment to a non-null field throws here, at bind time.
     */
    val rlTop: View = root.findViewById(R.id.rlTop)
    val ivCamera: View = root.findViewById(R.id.ivCamera)
    val tvVideo: View = root.findViewById(R.id.tvVideo)
    val rvPhotos: RecyclerView = root.findViewById(R.id.rvPhotos)
    val rvVideos: RecyclerView = root.findViewById(R.id.rvVideos)
    val tvEmpty: View = root.findViewById(R.id.tvEmpty)
    val tvAdLabel: View = root.findViewById(R.id.tvAdLabel)
    val llAds: LinearLayout = root.findViewById(R.id.llAds)
    val viewBottom: View = root.findViewById(R.id.viewBottom)
    val bgRecent: View = root.findViewById(R.id.bgRecent)
    val tvPhotos: TextView = root.findViewById(R.id.tvPhotos)
    val tvVideos: TextView = root.findViewById(R.id.tvVideos)
    val ivPhotoVideo: ImageView = root.findViewById(R.id.ivPhotoVideo)
    val rlPreview: View = root.findViewById(R.id.rlPreview)
    val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)
    val rlPreviewBottom: View = root.findViewById(R.id.rlPreviewBottom)
    val tvEdit: View = root.findViewById(R.id.tvEdit)
    val ivDelete: View = root.findViewById(R.id.ivDelete)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentImageBinding {
            // Passing false returns the layout's own root rather than parent, while a non-null
            // parent still supplies layout params for the root.
            val root = inflater.inflate(R.layout.fragment_image, parent, false)
            // Adding by hand keeps root as the view returned either way; with a null parent
            // nothing is attached.
            if (attachToParent) parent?.addView(root)
            return FragmentImageBinding(root)
        }
    }
}
