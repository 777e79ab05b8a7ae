package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context

import com.evdarix.standalone.app.giepresse.app.RecyclerRealmObserver
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

/**
 * Defaults to enabled; the isOn flag is passed straight to SmartRecyclerAdapter, which decides
 * what it controls.
 */
class DownloadEnabledSmartRecyclerAdapter(context: Context , isOn  : Boolean = true) : SmartRecyclerAdapter(context, isOn), RecyclerRealmObserver.DownloadContainerAdapter {

    /**
     * Returns the [SmartRecyclerViewWrapper] whose [MyPurchasesWrappers.IssueContainer.downloadId] equals [downloadId].
     *
     * @param downloadId the download ID requested to match the wrappers
     *
     * @return the matching [SmartRecyclerViewWrapper], or `null` if the [downloadId] was `null`, if there is no [SmartRecyclerViewWrapper] handling a [MyPurchasesWrappers.IssueContainer], or none has a download ID matching [downloadId]
     */
    override fun getItemWrapperWithDownloadId(downloadId: String?): SmartRecyclerViewWrapper<*>? {
        // A null ID matches nothing, so it returns early instead of comparing against wrappers
        // whose downloadId may also be null.
        return if (downloadId == null) {
            null
        } else {
            // Null when the adapter has no wrapper list; otherwise the first IssueContainer
            // wrapper in list order whose downloadId equals the requested one.
            wrappers?.filter { wrapper -> (wrapper as SmartRecyclerViewWrapper<*>).businessObject is MyPurchasesWrappers.IssueContainer }
                ?.firstOrNull { wrapper -> downloadId == ((wrapper as SmartRecyclerViewWrapper<*>).businessObject as? MyPurchasesWrappers.IssueContainer)?.downloadId }
        }
    }
}
