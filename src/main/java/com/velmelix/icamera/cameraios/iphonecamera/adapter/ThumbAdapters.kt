package com.velmelix.icamera.cameraios.iphonecamera.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal
import com.velmelix.icamera.cameraios.iphonecamera.model.VideoGallery

/** A grid of square thumbnails, each loaded by Glide from [model] of its item; a tap reports the position and item. */
open class ThumbAdapter<T>(
    private val items: List<T>,
    private val model: (T) -> Any,
    private val onClick: (Int, T) -> Unit
) : RecyclerView.Adapter<ThumbAdapter.Holder>() {
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.widthPixels / 3)
        scaleType = ImageView.ScaleType.CENTER_CROP
        setPadding(2, 2, 2, 2)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        Glide.with(holder.image).load(model(item)).into(holder.image)
        holder.image.setOnClickListener { onClick(holder.bindingAdapterPosition, item) }
    }
}

/** All photos, by content URI. */
class ImageLocalAdapter(images: List<ImageLocal>, onClick: (Int, ImageLocal) -> Unit) :
    ThumbAdapter<ImageLocal>(images, { it.uri }, onClick)

/** This run's photos, by file path; a tap reports the path. */
class RecentImageAdapter(paths: List<String>, onClick: (Int, String) -> Unit) :
    ThumbAdapter<String>(paths, { it }, onClick)

/** Videos, by file path; a tap reports the path. */
class VideoGalleryAdapter(videos: ArrayList<VideoGallery>, onClick: (Int, String) -> Unit) :
    ThumbAdapter<VideoGallery>(videos, { it.path }, { position, video -> onClick(position, video.path) })
