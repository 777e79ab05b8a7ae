/*
 * Dialog screen listing a publication's summary grouped by section. onRetrieveDisplayObjects reads
 * the Summary extra, or finishes if there is none, and sets up the recycler view and its adapter.
 * onRetrieveBusinessObjects turns the stored items into recycler wrappers of section headers,
 * articles and separators. onFulfillDisplayObjects hands those wrappers to the adapter.
 */
package com.evdarix.standalone.app.giepresse

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender
import com.evdarix.standalone.app.giepresse.bo.elvavia.Summary
import com.evdarix.standalone.app.giepresse.bo.elvavia.SummaryItem
import com.evdarix.standalone.app.giepresse.recycler.EneideSummaryArticleWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideSummaryItemsSeparatorWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideSummarySectionWrapper
import com.evdarix.standalone.app.giepresse.recycler.SmartRecyclerAdapter
import com.talvovel.droid4me.LifeCycle
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import fr.epresse.android.R

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
class EneideSummaryActivity : AbstractEneideTitleDialogActivity(), EpresseAnalyticsSender.AsyncAnalyticsRetriever {

    override val layoutId: Int
        get() = R.layout.summary_dialog

    override val rootViewId: Int
        get() = R.id.summaryDialog

    /**
     * This is set only in onRetrieveDisplayObjects, so grouping produces wrappers only if that ran
     * first. Otherwise the wrapper list stays empty.
     */
    private var summary: List<SummaryItem>? = null
    private val summaryItems = ArrayList<SmartRecyclerViewWrapper<*>>()
    private var issueSummarySmartRecyclerAdapter: SmartRecyclerAdapter? = null

    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        // Clearing first stops wrappers from piling up if retrieval runs again.
        summaryItems.clear()
        summary?.also { summaryItems ->
            val summaryItemsBySections = LinkedHashMap<String?, MutableList<SummaryItem>>()
            // Inside this block, summaryItems names the summary list, while this.summaryItems is
            // the wrapper field being filled.
            summaryItems.forEach { summaryItem ->
                summaryItemsBySections.getOrPut(summaryItem.section) { mutableListOf() }.add(summaryItem)
            }

            summaryItemsBySections.entries.forEach { entry ->
                if (this.summaryItems.size != 0) {
                    this.summaryItems.add(EneideSummaryItemsSeparatorWrapper())
                }
                val sectionName = entry.key.orEmpty()
                // The header is skipped only when there is a single group with a blank or null
                // name, so that case shows bare articles. With several groups, even a null section
                // gets an empty header. The example above yields A, 1, 3, separator, B, 2,
                // separator, an empty header, 4.
                if (summaryItemsBySections.size != 1 || !sectionName.isBlank()) {
                    this.summaryItems.add(EneideSummarySectionWrapper(sectionName))
                }
                entry.value.forEach { summaryItem ->
                    this.summaryItems.add(EneideSummaryArticleWrapper(summaryItem))
                }
            }
        }
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        issueSummarySmartRecyclerAdapter?.setWrappers(summaryItems)
    }

    override fun onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects()
        // If there are no extras, no "issueSummary" entry, or an entry of another type, the elvis
        // branch finishes the screen.
        intent?.extras?.getSerializable("issueSummary")?.takeIf {
            it is Summary
        }?.also {
            summary = (it as Summary).entities
            val recyclerView = findViewById<RecyclerView>(R.id.issueSummaryRecyclerView)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
            issueSummarySmartRecyclerAdapter = SmartRecyclerAdapter(this, true)
            recyclerView.adapter = issueSummarySmartRecyclerAdapter
        }
            ?: finish()
    }

    companion object {
    }

    override fun getAnalyticsScreenName() =
        EpresseApplication.AnalyticsScreenName.summary.name

    /**
     * No extra analytics info is sent with the summary screen name.
     */
    override fun getAnalyticsExtraInfo(): Bundle? =
        null
}
