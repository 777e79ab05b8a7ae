/*
 * Binds one saved favourite version row, showing the publication title, the edition and a delete
 * icon tinted with the primary colour. Delete mode shows the delete icon in place of the reorder
 * icon. Tapping delete broadcasts the row's adapter position under the deleteVersion action.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager

import fr.epresse.android.R

class FavouriteVersionAttributes(view: View) :
        FavouriteAttributes<FavouriteRequest.Favourite>(view) {

    private val favoriteVersionName = view.findViewById<TextView?>(R.id.favoriteVersionName)
    private val deleteIcon = view.findViewById<ImageView?>(R.id.deleteIcon)

    /**
     * The drawable is mutated before tinting, so the filter does not change other views sharing
     * its state; the icon starts disabled until setDeleteMode enables it.
     */
    init {
        deleteIcon?.isEnabled = false
        deleteIcon?.drawable?.mutate()
                ?.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY)
        deleteIcon?.isEnabled = false
    }

    override fun onBusinessObjectUpdated(businessObject: FavouriteRequest.Favourite,
                                         wrapperHasChanged: Boolean) {
        super.onBusinessObjectUpdated(businessObject, wrapperHasChanged)

        // favoriteTitleName and reorderIcon come from FavouriteAttributes and are used with safe
        // calls.
        favoriteTitleName?.text = businessObject.publicationItem.publicationTitle
        favoriteVersionName?.text = businessObject.publicationItem.publicationEdition

        deleteIcon?.setOnClickListener {
            LocalBroadcastManager.getInstance(itemView.context)
                    .sendBroadcast(Intent("deleteVersion").apply {
                        // adapterPosition is read at tap time rather than at bind time, so it
                        // reflects moves or removals of rows above; it can be -1 if the row has
                        // left the adapter.
                        putExtra("versionPosition", adapterPosition)
                    })
        }
    }

    /**
     * INVISIBLE keeps both icons' space reserved, so toggling the mode does not shift the row;
     * when both icons exist, only one is visible at a time.
     */
    fun setDeleteMode(deleteMode: Boolean) {

        deleteIcon?.isEnabled = deleteMode
        deleteIcon?.visibility = if (deleteMode) {
            View.VISIBLE
        } else View.INVISIBLE

        reorderIcon?.visibility = if (deleteMode) View.INVISIBLE else View.VISIBLE
    }

}
