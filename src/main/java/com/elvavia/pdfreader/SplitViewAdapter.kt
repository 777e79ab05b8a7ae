/*
 * Binds grid cells for one SplitViewType, asking the delegate for that type's count, labels and
 * images, and tracks which positions are marked for deletion. The activity sets type and clears
 * marks on each tab change. Each bind shows a placeholder first and then asks the delegate for the
 * image, while recycled cells have their bitmap freed.
 */
package com.elvavia.pdfreader

import android.graphics.drawable.BitmapDrawable
import android.util.Size
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.delegate.SplitViewDelegate

class SplitViewAdapter(val delegate: SplitViewDelegate) : RecyclerView.Adapter<SplitViewHolder>() {

    /**
     * Positions within the current type, in the order they were marked.
     */
    var toDelete : ArrayList<Int> = ArrayList()
    var type = SplitViewType.ALL
    /**
     * Frees the bitmap behind a cell's image; drawables that aren't bitmaps and bitmaps already
     * recycled are skipped.
     */
    internal fun recycleThumbnail(holder: SplitViewHolder) {
        val drawable = holder.thumbnail.drawable
        if (drawable != null) {
            val bitmapDrawable = drawable as? BitmapDrawable
            if (bitmapDrawable != null) {
                val bitmap = bitmapDrawable.bitmap
                if (bitmap != null && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }
    }

    fun clearBookmarkToDelete() {
        this.toDelete.clear()
    }

    override fun getItemCount() = this.delegate.collectionSize(this.type)

    fun selectBookmarkToDelete(position: Int) {
        if (this.toDelete.contains(position)) {
            // With an Int list this removes the value, not the element at that index.
            this.toDelete.remove(position)
        } else {
            this.toDelete.add(position)
        }
        this.notifyItemChanged(position)
    }

    override fun onBindViewHolder(holder: SplitViewHolder, position: Int) {
        holder.label.text = this.delegate.labelAt(position, this.type)
        this.delegate.ressources()?.let { resources ->
            val drawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.placeholder_thumbs,
                    resources.newTheme()
            )
            holder.thumbnail.setImageDrawable(drawable)
        }

        // The size is the placeholder's intrinsic size, so a 120×160 placeholder asks the delegate
        // for a 120×160 image.
        val size = Size(holder.thumbnail.drawable.intrinsicWidth, holder.thumbnail.drawable.intrinsicHeight)
        this.delegate.imageFor(holder, position, size, this.type)

        // Reset on every bind because holders are reused across positions that may not be marked.
        holder.isSelected = false
        if (this.toDelete.contains(position))
            holder.isSelected = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SplitViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(
                        R.layout.item_splitview,
                        parent,
                        false
                )
        return SplitViewHolder(itemView)
    }

    override fun onViewRecycled(holder: SplitViewHolder) {
        super.onViewRecycled(holder)
        this.recycleThumbnail(holder)
        // Cleared after recycling so the ImageView isn't left drawing a recycled bitmap.
        holder.thumbnail.setImageDrawable(null)
    }

}
