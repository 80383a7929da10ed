/*
 * Shows a fixed list of ImageLocal items as square, centre-cropped thumbnails built by gridCell
 * and loadThumbnail, and on a tap passes the adapter position and that item to onClick.
 */
package adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal

/**
 * Both names refer to the same adapter class.
 */
typealias ImageAdapter = ImageGridAdapter

/** Image thumbnails; a tap reports the position (the pager index) and the item. */
class ImageGridAdapter(
    private val items: List<ImageLocal>,
    private val onClick: (Int, ImageLocal) -> Unit
) : RecyclerView.Adapter<ImageGridAdapter.Holder>() {
    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(gridCell(parent)).apply {
        image.setOnClickListener {
            val position = bindingAdapterPosition
            // The position is read at tap time, so a recycled holder reports its current row;
            // NO_POSITION taps are dropped.
            if (position != RecyclerView.NO_POSITION) onClick(position, items[position])
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.image.loadThumbnail(items[position].uri)
}
