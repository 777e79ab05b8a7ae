/*
 * Base holder for favourite rows. It looks up the title, reorder icon and category background
 * views once, when the holder is built. Each of them is null if the inflated layout has no view
 * with that id.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes

import fr.epresse.android.R

abstract class FavouriteAttributes<BusinessObjectType>(view: View) : SmartRecyclerAttributes<BusinessObjectType>(view) {
    val favoriteTitleName: TextView? = view.findViewById(R.id.favoriteTitleName)
    val reorderIcon: ImageView? = view.findViewById(R.id.reorderIcon)
    val categoryBackground: SmartAppCompatImageView? = view.findViewById(R.id.categoryBackground)
}
