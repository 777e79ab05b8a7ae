package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R

class CarouselPromotionWrapper(businessObject: Slide) :
    DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselPromotionWrapper.ordinal,
        R.layout.kiosk_carousel_promotion_item) {

    /**
     * The id follows the slide id, while the diff hash follows the whole slide, so a changed slide
     * keeps its identity but is rebound.
     */
    override fun getId(): Long = businessObject.id.hashCode().toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any {
        return CarouselPromotionAttributes(view)
    }

    /**
     * All binding comes from the shared CarouselAttributes base; only the layout differs.
     */
    class CarouselPromotionAttributes(view: View): EneideKioskWrappers.CarouselAttributes(view)
}
