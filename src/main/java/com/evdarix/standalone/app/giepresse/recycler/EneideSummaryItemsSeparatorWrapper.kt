/*
 * Provides a summary separator row that carries no data: it is built on a null business object,
 * and its holder binds nothing.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

class EneideSummaryItemsSeparatorWrapper : SmartRecyclerViewWrapper<Any?>(null, WrapperType.EneideSummaryItemsSeparatorWrapper.ordinal, R.layout.summary_rubric_separator_item)
{
    override fun extractNewViewAttributes(context: Context, view: View, businessObject: Any?): Any
    {
        return EneideSummaryItemsSeparatorAttributes(view)
    }

    /**
     * It has no fields or overrides, so the layout is shown as inflated.
     */
    class EneideSummaryItemsSeparatorAttributes(view: View): SmartRecyclerAttributes<Any?>(view)
}
