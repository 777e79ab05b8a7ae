package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable

import com.evdarix.standalone.app.giepresse.fragment.EneideKioskFragment
import com.talvovel.droid4me.app.Smarted
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.widget.SmartRelativeLayout
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

import java.lang.ref.SoftReference
import java.util.Observable
import java.util.Observer

/**
 * Grid cell for one category; the layout and view type come from the OTHER_CATEGORY_GRID wrapper
 * type.
 */
class CategorySectionWrapper(businessObject: EneideKioskWrappers.CategorySectionBusinessObject) :
    SmartRecyclerViewWrapper<EneideKioskWrappers.CategorySectionBusinessObject>(
        businessObject,
        WrapperType.OTHER_CATEGORY_GRID.ordinal,
        R.layout.home_other_category_grid_item
    ) {


    override fun extractNewViewAttributes(context: Context, view: View, businessObject: EneideKioskWrappers.CategorySectionBusinessObject) =
        CategorySectionAttributes(view)


    class CategorySectionAttributes(view: View) :
        SmartRecyclerAttributes<EneideKioskWrappers.CategorySectionBusinessObject>(view), Observer {

        // Identity hash of the last object bound here; -1 means nothing has been bound yet, so the
        // first update always binds.
        var businessHashCode: Int = -1

        // The title id is taken from the PSPDFKit R class, so the layout has to define a view with
        // that same id.
        val title: TextView = view.findViewById(com.pspdfkit.R.id.title)
        val categoryBackground: ImageView = view.findViewById(R.id.categoryBackground)

        init {

            // The ratio is a float dimen, so it is read raw through TypedValue; getDimension would
            // scale it by the display density.
            val typedValue = TypedValue()
            view.resources.getValue(R.dimen.Home_other_categories_ratio, typedValue, true)

            (view as SmartRelativeLayout).setRatio(typedValue.float)

        }

        override fun update(businessObject: EneideKioskWrappers.CategorySectionBusinessObject, hasChanged: Boolean) {

            // Identity is compared, not equality, so an equal but newly created object still
            // rebinds the cell.
            val hashCode = System.identityHashCode(businessObject)

            // Rebinding is skipped when the same object instance is bound again, so its drawables
            // are not rebuilt.
            if (businessHashCode != hashCode) {

                title.text = businessObject.categoryItem.name

                val pattern =
                    if (businessObject.isPremiumKiosk)
                        EneideKioskFragment.CategoryGradient.orange.gradientDrawable
                    else EneideKioskFragment.CategoryGradient.unknownCategory.gradientDrawable


                // The shared gradient drawable is changed in place, so every cell that uses the
                // same gradient gets this radius.
                pattern.cornerRadius = itemView.resources.getDimension(R.dimen.radius_kiosk_item)

                categoryBackground.background = pattern
                if (businessObject.isPremiumKiosk) {

                    (ContextCompat.getDrawable(context, R.drawable.pattern_color) as? BitmapDrawable)?.let { pattern ->

                        // Keeps only the top tenth of the pattern
                        val bitmap = pattern.bitmap
                        // The crop height is 10% rounded down, e.g. a 400 px pattern gives a 40 px
                        // strip; a pattern under 10 px tall gives 0 and createBitmap throws.
                        val croppedBitmap =
                            Bitmap.createBitmap(pattern.bitmap, 0, 0, bitmap.width, (bitmap.height * 0.1).toInt())
                        categoryBackground.setImageDrawable(BitmapDrawable(context.resources, croppedBitmap))


                    }
                }

                // The listener reads the object captured at bind time, so a rebind has to replace
                // it, and it does because the hash changes.
                itemView.setOnClickListener {
                    it.context.let {
                        LocalBroadcastManager.getInstance(it).sendBroadcast(
                            Intent("openCategoryScreen")
                                .putExtra("categoryID", businessObject.categoryItem.categoryId)
                                .addCategory(intentFilterCategory)
                        )
                    }
                }

                // Recorded only after the whole bind completes, so an exception midway leaves the
                // cell marked as not bound.
                businessHashCode = hashCode
            }
        }

        // Index i of the list belongs to adapter position i; a null list, an out-of-range or
        // no-position (-1) index, or a cleared soft reference leaves the image unchanged.
        fun setPattern(pattern: List<SoftReference<EneideKioskWrappers.IndexedBitmap>>?) {
            if (pattern != null) {
                val position: Int = adapterPosition
                if (position >= 0 && position < pattern.size) {
                    val indexedBitmapSoftReference = pattern[position]
                    val indexedBitmap: EneideKioskWrappers.IndexedBitmap? = indexedBitmapSoftReference.get()
                    if (indexedBitmap != null) {
                        val drawable: RoundedBitmapDrawable = indexedBitmap.getRoundedBitmap()
                        (context as Smarted<*>).handler.post {
                            categoryBackground.setImageDrawable(drawable)
                        }
                    }
                }
            }
        }

        // Observer callback: data that is not a list becomes null and is ignored by setPattern.
        override fun update(observable: Observable, data: Any) {
            setPattern(data as? List<SoftReference<EneideKioskWrappers.IndexedBitmap>>)
        }
    }


}
