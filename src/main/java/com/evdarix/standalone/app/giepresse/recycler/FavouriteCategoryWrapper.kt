/*
 * Wraps a favourite category for the smart recycler, under the FavouriteCategoryWrapper ordinal
 * and with the customisation category layout. Each inflated view gets a new
 * FavouriteCategoryAttributes holder, and the context and favourite are not used.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View

import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

class FavouriteCategoryWrapper(businessObject: FavouriteRequest.Favourite)
    : SmartRecyclerViewWrapper<FavouriteRequest.Favourite>(businessObject, WrapperType.FavouriteCategoryWrapper.ordinal, R.layout.customisation_category_item) {

    override fun extractNewViewAttributes(context: Context, view: View, favourite: FavouriteRequest.Favourite): Any {
        return FavouriteCategoryAttributes(view)

    }


}
