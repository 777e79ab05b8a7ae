/*
 * Category suggestion holders get an onAttached call each time their view is attached to the
 * window, on top of the base adapter's handling, which is built with true.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes

class FavoriteChoiceAdapter(context: Context) : SmartRecyclerAdapter(context, true) {

    override fun onViewAttachedToWindow(holder: SmartRecyclerAttributes<*>) {
        super.onViewAttachedToWindow(holder)
        if (holder is FavouriteSuggestionWrapper.CategoryFavoriteSuggestionAttributes) {
            holder.onAttached()
        }
    }
}
