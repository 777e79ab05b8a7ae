/*
 * Binds a favourite category to its row. It sets the name, styles the row as highlighted or plain,
 * and gives the background view a rounded gradient picked from the category link. In
 * updateBackground the highlight depends on the holder's adapter position, while in
 * forceUpdateBackground the caller decides it. Both apply the same colours and visibility. The
 * pattern methods set or clear the image drawn over that gradient.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.graphics.PorterDuff
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable

import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.evdarix.standalone.app.giepresse.fragment.EneideKioskFragment

import fr.epresse.android.R

class FavouriteCategoryAttributes(view: View) : FavouriteAttributes<FavouriteRequest.Favourite>(view) {
    override fun onBusinessObjectUpdated(businessObject: FavouriteRequest.Favourite, forceUpdate: Boolean) {
        super.onBusinessObjectUpdated(businessObject, forceUpdate)
        favoriteTitleName?.text = businessObject.name
        updateBackground()
        // The gradient is set whatever updateBackground decided, so a hidden background already
        // holds it when it is shown again.
        categoryBackground?.let {
            val drawable = EneideKioskFragment.CategoryGradient.getGradientFromID(businessObject.links.eneideCategory).getGradientDrawable()
            // The corner radius comes from the card corner dimension, so the gradient's corners
            // match the card's.
            drawable.cornerRadius = itemView.resources.getDimension(R.dimen.cardview_corner_radius)
            it.background = drawable
        }
    }

    fun updateBackground() {
        // Only adapter positions 0 to 3 are highlighted. Position 2 turns white, while position 4
        // and the unbound position -1 turn grey.
        if (adapterPosition > -1 && adapterPosition < 4) {
            reorderIcon?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.white), PorterDuff.Mode.MULTIPLY)
            categoryBackground?.visibility = View.VISIBLE
            favoriteTitleName?.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
        } else {
            reorderIcon?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.cool_grey), PorterDuff.Mode.MULTIPLY)
            categoryBackground?.visibility = View.INVISIBLE
            // Only the plain branch replaces the item background. The highlighted branch leaves
            // the item background as it was.
            itemView.background = ContextCompat.getDrawable(itemView.context, R.drawable.favourite_item_customisation_background)
            favoriteTitleName?.setTextColor(ContextCompat.getColor(itemView.context, R.color.cool_grey))
        }
    }

    fun updatePattern(bitmap: RoundedBitmapDrawable) {
        categoryBackground?.setImageDrawable(bitmap)
    }

    fun forceUpdatePattern(display: Boolean, roundedBitmapDrawable: RoundedBitmapDrawable) {
        if (display) {
            categoryBackground?.setImageDrawable(roundedBitmapDrawable)
        } else {
            // Passing null clears the pattern and leaves only the gradient background.
            categoryBackground?.setImageBitmap(null)
        }
    }

    fun forceUpdateBackground(highlighted : Boolean) {
        if (highlighted) {
            reorderIcon?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.white), PorterDuff.Mode.MULTIPLY)
            categoryBackground?.visibility = View.VISIBLE
            favoriteTitleName?.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
        } else {
            reorderIcon?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.cool_grey), PorterDuff.Mode.MULTIPLY)
            categoryBackground?.visibility = View.INVISIBLE
            itemView.background = ContextCompat.getDrawable(itemView.context, R.drawable.favourite_item_customisation_background)
            favoriteTitleName?.setTextColor(ContextCompat.getColor(itemView.context, R.color.cool_grey))
        }
    }
}
