/*
 * Shows each PhotoFilter as a centred text label in a RecyclerView strip, with the selected one
 * drawn black on yellow and the others white on a transparent background. A tap first moves the
 * selection through updateSelected and then passes the filter to onSelect. The only state that
 * changes is selected, which starts at PhotoFilter.NONE and is read back by currentFilter.
 */
package adapters

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmelix.icamera.cameraios.iphonecamera.R
import models.PhotoFilter

/** The filter strip: one label per filter in PhotoFilter.all() order; a tap marks it, then reports it. */
class FilterAdapter(private val onSelect: (PhotoFilter) -> Unit) : RecyclerView.Adapter<FilterAdapter.Holder>() {
    private val filters = PhotoFilter.all()
    private var selected = PhotoFilter.NONE

    class Holder(val label: TextView) : RecyclerView.ViewHolder(label)

    override fun getItemCount() = filters.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val pad = parent.resources.getDimensionPixelSize(R.dimen.filter_item_padding)
        val label = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
            setPadding(pad, 0, pad, 0)
        }
        return Holder(label).apply {
            label.setOnClickListener {
                // The position is read when the tap happens, because a recycled holder shows other
                // rows over time; NO_POSITION means the row is being removed or not laid out yet,
                // and the tap is ignored.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    updateSelected(filters[position])
                    onSelect(filters[position])
                }
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val filter = filters[position]
        holder.label.text = filter.title
        holder.label.setTextColor(if (filter == selected) Color.BLACK else Color.WHITE)
        holder.label.setBackgroundColor(if (filter == selected) Color.parseColor("#FAD551") else Color.TRANSPARENT)
    }

    fun updateSelected(filter: PhotoFilter) {
        // The old index is taken before selected changes, so that both the row losing the mark and
        // the row gaining it are redrawn, instead of the whole strip.
        val old = filters.indexOf(selected)
        selected = filter
        notifyItemChanged(old)
        notifyItemChanged(filters.indexOf(filter))
    }

    fun currentFilter() = selected
}
