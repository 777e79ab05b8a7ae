package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.TextView
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R

/**
 * A null value stands for "all categories"; otherwise it holds a string resource id.
 */
class CategoryPhylacteryWrapper(businessObject: Int? = null):
    DiffUtilSmartRecyclerViewWrapper<Int>(businessObject, WrapperType.CATEGORY_PHYLACTERY.ordinal,
        R.layout.kiosk_title_phylactery) {

    /**
     * When the value is null this call fails, unlike the hash below, which handles null.
     */
    override fun getId(): Long = businessObject.toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Int?): Any {
        return CategoryPhylacteryAttributes(view)
    }

    class CategoryPhylacteryAttributes(view: View): SmartRecyclerAttributes<Int>(view) {

        private val text: TextView = view.findViewById(R.id.title)

        override fun update(businessObject: Int?, forceRefresh: Boolean) {
            // The value is used as a string resource id; null falls back to the all-categories
            // label.
            text.setText(businessObject ?: R.string.search_all_categories)
        }
    }
}
