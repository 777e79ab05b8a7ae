package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.GlideApp
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.evdarix.standalone.app.giepresse.widget.FixedCrossfadeTransition
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import fr.epresse.android.R

/**
 * Wrapper for image-only carousel slides, shown in a dedicated imageView.
 */
internal class CarouselImageWrapper(businessObject: Slide)
    : DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselImageWrapper.ordinal, R.layout.kiosk_carousel_image_item) {

    override fun getId(): Long = businessObject.id.hashCode().toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any = CarouselImageAttributes(view)

    /**
     * Loads bigImage or smallImage instead of the base smartphone/tablet images. The base image
     * logic never runs here.
     */
    class CarouselImageAttributes(view: View) : CarouselAttributes(view) {

        val imageView: ImageView = view.findViewById(R.id.imageView)

        // No mask or placeholder fallback for empty values; the image string is passed to Glide as
        // is.
        override fun setSlideImages(businessObject: Slide) {
            // The choice here depends on isTablet, while the base class checks isSmartphone.
            val image = if (EpresseApplication.getApplicationConstants().isTablet) businessObject.data.bigImage else businessObject.data.smallImage
            GlideApp.with(imageView.context)
                    .load(image)
                    .placeholder(R.drawable.carousel_placeholder)
                    .centerCrop()
                    .transition(FixedCrossfadeTransition.withCrossFade())
                    .into(imageView)
        }

        override fun getSlideRatio(): Int = R.string.carousel_small_item_ratio
    }
}
