/*
 * Binds a summary article row. The holder looks up the title and content views once, and on each
 * business object update it copies the item's title and preview into them.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.TextView

import com.evdarix.standalone.app.giepresse.bo.elvavia.SummaryItem
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

class EneideSummaryArticleWrapper(businessObject: SummaryItem) : SmartRecyclerViewWrapper<SummaryItem>(businessObject, WrapperType.EneideSummaryArticleWrapper.ordinal, R.layout.summary_article_item)
{

    override fun extractNewViewAttributes(context: Context, view: View, issue: SummaryItem): Any
    {
        return EneideSummaryArticleAttributes(view)
    }

    class EneideSummaryArticleAttributes(view: View) : SmartRecyclerAttributes<SummaryItem>(view)
    {

        /**
         * This is nullable because findViewById returns null when the layout lacks the id, and
         * binding then skips that view.
         */
        @JvmField
        val articleTitle: TextView? = view.findViewById(R.id.article_title)

        @JvmField
        val articleContent: TextView? = view.findViewById(R.id.article_content)

        override fun onBusinessObjectUpdated(businessObject: SummaryItem, isStale: Boolean)
        {
            // The base handling runs before the texts are set.
            super.onBusinessObjectUpdated(businessObject, isStale)
            articleTitle?.also { it.text = businessObject.title }
            articleContent?.also { it.text = businessObject.preview }
        }

    }
}
