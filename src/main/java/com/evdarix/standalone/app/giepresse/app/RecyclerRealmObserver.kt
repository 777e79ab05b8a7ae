/*
 * Keeps RecyclerView rows in step with the download records in a Realm result. Each onChange
 * compares every record with the last status remembered for its docIdentifier and refreshes the
 * matching row. Records whose ids have disappeared from the results also have their rows
 * refreshed, and those ids are forgotten. Rows are found through DownloadContainerAdapter when the
 * adapter implements it, and otherwise by the hash of the id.
 */
package com.evdarix.standalone.app.giepresse.app

import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import io.realm.RealmChangeListener
import io.realm.RealmResults
import java.util.HashMap
import java.util.HashSet

open class RecyclerRealmObserver(val adapter: SmartRecyclerAdapter) : RealmChangeListener<RealmResults<DownloadInformation>> {

    /**
     * Last status seen for each docIdentifier. An id stays here until an onChange result no longer
     * contains it.
     */
    protected val currentStatusMap = HashMap<String, DownloadInformation.DownloadStatus>()

    override fun onChange(downloads: RealmResults<DownloadInformation>) {
        val activeDownloads = HashSet<String>()
        for (downloadInformation in downloads) {
            val docIdentifier = downloadInformation.docIdentifier
            // A row is refreshed when its id is new or its status changed. A DOWNLOADING record
            // refreshes on every change, so its progress is redrawn even when the status stays the
            // same.
            if (!currentStatusMap.containsKey(docIdentifier) || downloadInformation.getDownloadStatus() != currentStatusMap[docIdentifier] || DownloadInformation.DownloadStatus.DOWNLOADING == downloadInformation.getDownloadStatus()) {
                currentStatusMap[docIdentifier] = downloadInformation.getDownloadStatus()
                val itemWrapper = getItemWrapperForID(docIdentifier)
                if (itemWrapper != null) {
                    updateProgressDownload(itemWrapper, downloadInformation)
                }
            }
            activeDownloads.add(docIdentifier)
        }
        // Check the list of status map against active downloads list. In case some id's are not present in active downloads update the Adapter
        // as well as remove those id's from the current status map
        val toRemove = HashSet<String>()
        for (id in currentStatusMap.keys) {
            if (!activeDownloads.contains(id)) {
                val itemWrapper = getItemWrapperForID(id)
                if (itemWrapper != null) {
                    updateDeletedDownload(itemWrapper)
                }
                toRemove.add(id)
            }
        }
        for (idToRemove in toRemove) {
            currentStatusMap.remove(idToRemove)
        }
    }

    protected open fun updateDeletedDownload(wrapper: SmartRecyclerViewWrapper<*>) {
        // The adapter returns -1 when no item has this id, and in that case no row is notified.
        val position = adapter.getItemPosition(wrapper.id.toLong())
        if (position != -1) {
            adapter.notifyItemChanged(position)
        }
    }

    protected open fun updateProgressDownload(wrapper: SmartRecyclerViewWrapper<*>,
                                              information: DownloadInformation) {
        val position = adapter.getItemPosition(wrapper.id.toLong())
        LoggerFactory.getInstance("Smartable").debug("POSITION::$position, ID::${wrapper.id}")
        if (position != -1) {
            adapter.notifyItemChanged(position)
        }
    }

    fun getItemWrapperForID(keyVal: String): SmartRecyclerViewWrapper<*>? {
        return if (adapter is DownloadContainerAdapter) {
            adapter.getItemWrapperWithDownloadId(keyVal)
        } else {
            // Falls back to looking up the item id as the String hash, so an item must have been
            // registered under keyVal.hashCode() to be found.
            adapter.getItemWrapper(keyVal.hashCode().toLong())
        }
    }

    interface DownloadContainerAdapter {
        fun getItemWrapperWithDownloadId(downloadId: String?): SmartRecyclerViewWrapper<*>?
    }
}
