/*
 * Wraps a favourite version for the recycler list, pairing it with the customisation_version_item
 * layout and the FavouriteVersionWrapper view type ordinal. It creates FavouriteVersionAttributes
 * to bind each new view.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View

import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

class FavouriteVersionWrapper(businessObject: FavouriteRequest.Favourite) :
    SmartRecyclerViewWrapper<FavouriteRequest.Favourite>(businessObject,
        WrapperType.FavouriteVersionWrapper.ordinal,
        R.layout.customisation_version_item) {

    /**
     * Builds the attributes from the view alone, without reading the favourite.
     */
    override fun extractNewViewAttributes(context: Context,
                                          view: View,
                                          favourite: FavouriteRequest.Favourite): Any {
        return FavouriteVersionAttributes(view)
    }

}
