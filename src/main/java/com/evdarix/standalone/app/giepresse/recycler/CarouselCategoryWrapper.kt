package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View

import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import fr.epresse.android.R

/**
 * Wrapper for category carousel slides. It uses the smaller item ratio.
 */
internal class CarouselCategoryWrapper(businessObject: Slide)
    : DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselCategoryWrapper.ordinal, R.layout.kiosk_carousel_category_item) {

    /**
     * The stable id comes from the slide id's hash, so slides whose ids share a hash get the same
     * id.
     */
    override fun getId(): Long = businessObject.id.hashCode().toLong()

    /**
     * The whole slide's hash drives DiffUtil change detection.
     */
    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any = CarouselCategoryAttributes(view)

    class CarouselCategoryAttributes(view: View) : CarouselAttributes(view) {
        override fun getSlideRatio(): Int = R.string.carousel_small_item_ratio
    }
}
