/*
 * Shows the download lifecycle of one publication on a title header in the library. Each callback
 * runs the base version first. It then acts only when the download's docIdentifier equals the
 * stored mid, so a null mid ignores every event. While the download runs or waits, the preview is
 * hidden and the loader layout shows progress or a waiting label. During progress updates, the
 * cover is also overlaid and made unclickable. After extraction the header is marked as
 * downloaded, its download record is loaded, and the cover opens again. An error clears the label,
 * hides the loader and restores the cover.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.view.View

import com.evdarix.standalone.app.giepresse.app.DownloadObserver
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.service.getDownload

import fr.epresse.android.R

import io.realm.Realm

/**
 * This Observer is used to link a download to a library Fragment, through an observed businessObjectMid
 * and its TitleHeaderAttributes
 *
 * @param businessObjectMid is the mid of the observed publication
 * @param attributes is the TitleHeaderAttributes linked to the observed publication
 */
class TitleHeaderDownloadObserver(private val businessObjectMid: String?,
                                  private val attributes: EneideTitleWrappers.TitleHeaderAttributes) : DownloadObserver() {

    override fun onDownloadUpdate(download: DownloadInformation) {
        super.onDownloadUpdate(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.hidePreview()
            attributes.titleCoverLayer?.visibility = View.VISIBLE
            attributes.titleCover?.let {
                // The cover stays unclickable until onExtractionDone or onError makes it clickable
                // again.
                it.isClickable = false
            }
            // A null loader makes this false, and a loader that is already playing is not
            // restarted.
            if (attributes.loader?.isAnimating == false) {
                attributes.loader?.playAnimation()
            }
            // Unlike the add-in observer, a progress of exactly 100 still shows a percentage here.
            // Only values above 100 switch to the extraction label. The loader layout is made
            // visible after either branch.
            if (download.progress <= 100) {
                // A progress of -1 or below shows as 0.
                val progress = if (download.progress > -1) download.progress else 0
                attributes.progressLabel?.text = attributes.itemView.resources.getString(R.string.progress_placeholder, progress)
            } else {
                onDownloadDone(download)
            } // endIf
            attributes.loaderLayout?.visibility = View.VISIBLE
        } // endIf
    } // endOfFun

    override fun onDownloadDone(download: DownloadInformation) {
        super.onDownloadDone(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.hidePreview()
            attributes.loaderLayout?.visibility = View.VISIBLE
            attributes.progressLabel?.setText(R.string.issue_exctraction)
            attributes.loader?.playAnimation()
        }

    } // endOfFun

    /**
     * Only the header whose mid matches the finished extraction updates.
     */
    override fun onExtractionDone(download: DownloadInformation) {
        super.onExtractionDone(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.updateLoaderLayout()
            attributes.isDownloaded = true
            // getDownload looks up the record by the same docIdentifier through the default Realm
            // instance. The result replaces attributes.issueDownload.
            val realm: Realm = Realm.getDefaultInstance()
            attributes.issueDownload = getDownload(realm, download.docIdentifier)
            // GONE removes the overlay from the layout entirely, rather than only hiding it.
            attributes.titleCoverLayer?.visibility = View.GONE
            attributes.titleCover?.let {
                it.isClickable = true
            }
        } // endIf
    }

    override fun onError(download: DownloadInformation) {
        super.onError(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.hidePreview()
            // The label is emptied so that no stale percentage is left under the restored cover.
            attributes.progressLabel?.text = ""
            attributes.loaderLayout?.visibility = View.INVISIBLE
            attributes.titleCoverLayer?.visibility = View.GONE
            attributes.titleCover?.let {
                it.isClickable = true
            }
            attributes.updateLoaderLayout()
        } // endIf
    } // endOfFun

    override fun onWait(download: DownloadInformation) {
        super.onWait(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.hidePreview()
            attributes.loaderLayout?.visibility = View.VISIBLE
            // The waiting state keeps the loader layout visible but shows the waiting text instead
            // of a percentage.
            attributes.progressLabel?.setText(R.string.download_waiting)
        } // endIf
    }


} // endOfClass
