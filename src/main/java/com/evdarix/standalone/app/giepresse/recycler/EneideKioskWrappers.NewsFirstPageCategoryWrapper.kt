package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R

/**
 * One row of news front pages, with a nested horizontal list of NewsFirstPageWrapper cells.
 */
class NewsFirstPageCategoryWrapper(businessObject: NewsFirstPage) : DiffUtilSmartRecyclerViewWrapper<NewsFirstPage>(businessObject, WrapperType.NewsFirstPageCategoryWrapper.ordinal, R.layout.kiosk_category_item) {

    override fun getId(): Long {
        return businessObject.hashCode().toLong()
    }

    override fun getDiffUtilHashCode(): Long {
        return businessObject.hashCode().toLong()
    }

    override fun extractNewViewAttributes(context: Context?, view: View, businessObjectClass: NewsFirstPage): Any {
        return NewsFirstPageCategoryAttributes(view)
    }

    class NewsFirstPageCategoryAttributes(view: View) : SmartRecyclerAttributes<NewsFirstPage>(view) {
        private val wrappers = ArrayList<DiffUtilSmartRecyclerViewWrapper<*>>()
        private val adapter: SimpleDiffUtilAdapter

        /**
         * Refreshes the nested list on each bind; the adapter itself is created only once, in
         * init.
         */
        override fun onBusinessObjectUpdated(businessObject: NewsFirstPage, forceUpdate: Boolean) {
            super.onBusinessObjectUpdated(businessObject, forceUpdate)
            // Set before the wrappers so the inner cells use this row's intent filter category.
            adapter.setIntentFilterCategory(this.intentFilterCategory)
            itemView.findViewById<TextView>(R.id.title).text = context?.getText(R.string.news_first_page_title)
            itemView.findViewById<TextView>(R.id.categoryButton).setOnClickListener { view: View ->
                LocalBroadcastManager.getInstance(view.context).sendBroadcast(
                    Intent("openArticlyAction")
                )
            }
            // Cleared before refilling because the list is reused across binds. A null item list
            // leaves the nested list empty.
            wrappers.clear()
            businessObject.newsFirstPageItems?.forEach { newsFirstPageItem -> wrappers.add(NewsFirstPageWrapper(newsFirstPageItem)) }
            this.adapter.setWrappersForDiffUtil(wrappers)
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Updated RecyclerAdapter with hashcode=" + this.adapter.hashCode())
            }
        }

        /**
         * Runs after the property initializers, so itemView and context are available when the
         * adapter is created and attached to the inner recycler.
         */
        init {
            val linearLayoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
            itemView.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
            adapter = SimpleDiffUtilAdapter(this.context)
            itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Setting the RecyclerAdapter=" + adapter.hashCode())
            }
        }
    }
}
