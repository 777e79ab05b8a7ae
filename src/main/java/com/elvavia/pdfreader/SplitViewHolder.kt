/*
 * Holds the label, thumbnail, favourite icon and selection mask of one grid cell, and setting
 * isSelected shows or hides the mask.
 */
package com.elvavia.pdfreader

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val label: TextView = itemView.findViewById(R.id.label)
    val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    val favImg: ImageView = itemView.findViewById(R.id.fav)
    private var mask = itemView.findViewById<ConstraintLayout>(R.id.mask)
    var identifier = ""

    var isSelected = false
        set(selected) {
            if (selected)
                this.mask.visibility = View.VISIBLE
            else
                this.mask.visibility = View.INVISIBLE
            field = selected
        }

}
