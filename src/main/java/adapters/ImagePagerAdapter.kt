/*
 * Holds a replaceable list of images and shows each one in a full-page ImageView, loaded through
 * Glide with fitCenter. submit swaps the list and redraws every page; setItems does the same
 * thing.
 */
package adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velmelix.icamera.cameraios.iphonecamera.model.ImageLocal

/** The preview pager: one full-size page per image. */
class ImagePagerAdapter : RecyclerView.Adapter<ImagePagerAdapter.Holder>() {
    private var items: List<ImageLocal> = emptyList()

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    fun submit(items: List<ImageLocal>) {
        this.items = items
        // A new list may differ in any way from the old one, so every page is rebound rather than
        // diffed.
        notifyDataSetChanged()
    }

    fun setItems(items: List<ImageLocal>) = submit(items)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    })

    /**
     * crop=false selects fitCenter, so the whole image shows inside the page rather than being cut
     * to fill it.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) = holder.image.loadThumbnail(items[position].uri, false)
}
