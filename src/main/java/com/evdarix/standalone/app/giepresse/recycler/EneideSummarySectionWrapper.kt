/*
 * Shows a summary section heading. The wrapper carries the section name as a string, and its
 * holder writes that name into the rubric title view.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View
import android.widget.TextView

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

class EneideSummarySectionWrapper(businessObject: String) : SmartRecyclerViewWrapper<String>(businessObject, WrapperType.EneideSummarySectionWrapper.ordinal, R.layout.rubric_title_item)
{
    override fun extractNewViewAttributes(context: Context, view: View, issue: String): Any
    {
        return EneideSummarySectionAttributes(view)
    }

    class EneideSummarySectionAttributes(view: View) : SmartRecyclerAttributes<String>(view)
    {

        @JvmField
        val rubricTitle: TextView? = view.findViewById(R.id.rubricTitle)

        /**
         * The business object arrives nullable here. A null name leaves the title empty, because
         * TextView shows null text as empty, and a layout without the view is skipped.
         */
        override fun onBusinessObjectUpdated(businessObject: String?, isStale: Boolean)
        {
            super.onBusinessObjectUpdated(businessObject, isStale)
            rubricTitle?.also { it.text = businessObject }
        }

    }
}
