/*
 * Defines the search screen's rows: a large separator, catalogue publication rows, a title quoting
 * the query and a fixed categories title. Each row gives its base a business object (null or a
 * string), a WrapperType ordinal and a layout, and supplies an attributes holder that binds the
 * inflated view. Both title holders stretch across the whole staggered grid.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications

import fr.epresse.android.R

class EneideSearchWrappers
{

    class EneideBigSeparatorWrapper : DiffUtilSmartRecyclerViewWrapper<Nothing?>(null, WrapperType.SEARCH_BIG_SEPARATOR.ordinal, R.layout.kiosk_big_separator)
    {
        /**
         * The id and the diff hash are both the ordinal, so the diff never sees this separator as
         * changed.
         */
        override fun getId(): Long = WrapperType.SEARCH_BIG_SEPARATOR.ordinal.toLong()

        override fun getDiffUtilHashCode(): Long = WrapperType.SEARCH_BIG_SEPARATOR.ordinal.toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Nothing?): Any =
                SeparatorAttributes(view)

        /**
         * This holder is empty because the separator layout needs no binding.
         */
        class SeparatorAttributes(view: View): SmartRecyclerAttributes<Nothing?>(view)
    }

    // Reuses the kiosk publication row and swaps only the view type and the layout, so search
    // results get their own view type.
    class EneidePublicationWrapper(businessObject: Publications.PublicationItem): EneideKioskWrappers.PublicationWrapper(businessObject, WrapperType.SEARCH_CATALOG_ITEM.ordinal, R.layout.category_title_item)

    class EneideQueryResultTitleWrapper(businessObject: String) : DiffUtilSmartRecyclerViewWrapper<String>(businessObject, WrapperType.SEARCH_QUERY_RESULT_TITLE.ordinal, R.layout.search_query_result_title)
    {
        override fun getId(): Long = WrapperType.SEARCH_QUERY_RESULT_TITLE.ordinal.toLong()

        /**
         * The id stays fixed while the hash follows the query text, so a new query string normally
         * shows up as a content change of the same row.
         */
        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: String): Any =
                QueryResultTitleAttributes(view)

        class QueryResultTitleAttributes(view: View) : SmartRecyclerAttributes<String>(view)
        {

            @JvmField
            val text: TextView = view.findViewById(R.id.title)

            // The cast assumes a StaggeredGridLayoutManager; with any other layout params it
            // throws ClassCastException.
            init
            {
                // The title spans every column of the staggered grid
                (itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan = true
            }

            override fun update(businessObject: String, isStale: Boolean)
            {
                // The query string is the format argument of the title string resource.
                text.apply { setText(resources.getString(R.string.search_query_result_title, businessObject)) }
            }

        }
    }

    // Shares the query title layout but has its own view type, a fixed text and no business
    // object.
    class EneideQueryCategoriesTitleWrapper : DiffUtilSmartRecyclerViewWrapper<Nothing?>(null, WrapperType.SEARCH_QUERY_CATEGORIES_TITLE.ordinal, R.layout.search_query_result_title)
    {
        override fun getId(): Long = WrapperType.SEARCH_QUERY_CATEGORIES_TITLE.ordinal.toLong()

        override fun getDiffUtilHashCode(): Long = WrapperType.SEARCH_QUERY_CATEGORIES_TITLE.ordinal.toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Nothing?): Any =
                QueryCategoriesTitleAttributes(view)

        class QueryCategoriesTitleAttributes(view: View) : SmartRecyclerAttributes<Nothing?>(view)
        {

            @JvmField
            val text: TextView = view.findViewById(R.id.title)

            init
            {
                // The title spans every column of the staggered grid
                (itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan = true
            }

            override fun update(businessObject: Nothing?, isStale: Boolean)
            {
                text.run { setText(R.string.search_query_categories_title) }
            }

        }
    }
}
