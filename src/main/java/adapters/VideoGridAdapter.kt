/*
 * Shows a fixed list of VideoItem as square grid cells. Each cell is a FrameLayout holding a
 * Glide-loaded frame of the video, with the video's length laid over the bottom-end corner. A tap
 * passes the position and the item's content uri to onClick.
 */
package adapters

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import extensions.toDurationText
import models.VideoItem

typealias VideoAdapter = VideoGridAdapter

/** Video thumbnails (a frame, through Glide) with their length; a tap reports the position and the content uri. */
class VideoGridAdapter(
    private val items: List<VideoItem>,
    private val onClick: (Int, String) -> Unit
) : RecyclerView.Adapter<VideoGridAdapter.Holder>() {
    class Holder(val cell: FrameLayout, val image: ImageView, val duration: TextView) : RecyclerView.ViewHolder(cell)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val image = gridCell(parent)
        // The cell takes over the square layout params that gridCell worked out for the image, and
        // only then does the image get params to fill the cell; reversing these two steps would
        // lose the computed height.
        val cell = FrameLayout(parent.context).apply { layoutParams = image.layoutParams }
        image.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val duration = TextView(parent.context).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(2f, 0f, 0f, Color.BLACK)
            setPadding(6, 2, 6, 2)
        }
        cell.addView(image)
        cell.addView(duration, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        return Holder(cell, image, duration).apply {
            cell.setOnClickListener {
                val position = bindingAdapterPosition
                // The position is read at tap time, so a recycled cell reports its current row;
                // NO_POSITION taps are ignored.
                if (position != RecyclerView.NO_POSITION) onClick(position, items[position].uri)
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.image.loadThumbnail(items[position].uri)
        // Integer division drops any remainder, so a duration of 65_999 is shown as 65 before
        // toDurationText formats it.
        holder.duration.text = (items[position].duration / 1000).toInt().toDurationText()
    }
}
