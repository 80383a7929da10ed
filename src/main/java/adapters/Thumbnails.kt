package adapters

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/** A square cell of a 3-column grid. */
internal fun gridCell(parent: ViewGroup) = ImageView(parent.context).apply {
    val side = parent.width / 3
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (side > 0) side else ViewGroup.LayoutParams.WRAP_CONTENT)
    scaleType = ImageView.ScaleType.CENTER_CROP
    setPadding(1, 1, 1, 1)
}

/** Loads the image or the video frame at a content uri into the view through Glide. */
internal fun ImageView.loadThumbnail(uri: String, crop: Boolean = true) {
    val request = Glide.with(this).load(Uri.parse(uri)).placeholder(ColorDrawable(Color.DKGRAY))
    (if (crop) request.centerCrop() else request.fitCenter()).into(this)
}
