package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.download.DownloadSpecs
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import fr.epresse.android.R

/**
 * Wrapper for magazine carousel slides, which add a logo over the base slide image.
 */
internal class CarouselMagazineWrapper(businessObject: Slide)
    : DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselMagazineWrapper.ordinal, R.layout.kiosk_carousel_magazine_item) {

    override fun getId(): Long = businessObject.id.hashCode().toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any = CarouselMagazineAttributes(view)

    class CarouselMagazineAttributes(view: View) : CarouselAttributes(view) {

        val slideLogo: ImageView = view.findViewById(R.id.slideLogo)

        override fun setSlideImages(businessObject: Slide) {
            // The base slide image binds first, then the logo loads into its own view.
            super.setSlideImages(businessObject)
            val logo = businessObject.data.logo
            // Assumes the view's context implements Smartable; otherwise this cast throws before
            // the logo request starts.
            BitmapDownloader.getInstance().get(
                    false, false, slideLogo, logo, DownloadSpecs.TemporaryImageSpecs(0),
                    (context as Smartable<*>).handler, EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
            )
        }
    }
}
