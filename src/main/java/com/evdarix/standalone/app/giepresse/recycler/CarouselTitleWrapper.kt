package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R
import java.text.DateFormat
import java.util.Locale

class CarouselTitleWrapper(businessObject: Slide) :
    DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselTitleWrapper.ordinal,
        R.layout.kiosk_carousel_title_item) {

    /**
     * Stable id from the slide id; content changes are found through the full object hash below.
     */
    override fun getId(): Long = businessObject.id.hashCode().toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any {
        return CarouselTitleAttributes(view)
    }

    class CarouselTitleAttributes(view: View): EneideKioskWrappers.CarouselAttributes(view) {

        private val titleCover: ImageView = view.findViewById(R.id.titleCover)
        private val titleName: TextView = view.findViewById(R.id.titleName)
        private val titleDate: TextView = view.findViewById(R.id.titleDate)
        /**
         * Full date style in French, whatever the device locale.
         */
        private val dateTimeInstance: DateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.FRENCH)

        override fun setSlideTexts(businessObject: Slide) {
            titleName.text = businessObject.data.name
            // The date is formatted with the fixed French full style.
            titleDate.text = dateTimeInstance.format(businessObject.data.date)
        }

        override fun setSlideImages(businessObject: Slide) {
            BitmapDownloader.getInstance().get(
                false,
                false,
                titleCover,
                businessObject.data.bigImage,
                EpresseApplication.DisableRequestLayoutImageSpecs(
                    R.drawable.loading_placeholder,
                    false,
                    null,
                    true
                ),
                (context as Smartable<*>).handler,
                EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
            )
        }
    }
}
