package com.evdarix.standalone.app.giepresse.recycler

import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem

/**
 * The drawable parameter is not kept as a property, so it is only available during construction.
 */
class CategorySectionBusinessObject(
    val position: Int,
    val categoryItem: CategoryItem,
    drawable: RoundedBitmapDrawable,
    val isPremiumKiosk: Boolean
)
