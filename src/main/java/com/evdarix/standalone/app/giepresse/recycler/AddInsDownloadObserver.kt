/*
 * Shows the download and extraction progress of one publication on the views held by an add-in
 * attributes object. Each callback first runs the base DownloadObserver version. It then acts only
 * when the download's docIdentifier equals the stored mid, so a null mid ignores every event.
 * Progress updates show a percentage and start the loader, and an update of 100 or more hands over
 * to onDownloadDone, which switches the label to the extraction text. After extraction the
 * attributes drop every layer, an error shows only the error image, and a wait turns on the
 * waiting layer.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.view.View
import com.evdarix.standalone.app.giepresse.app.DownloadObserver
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import fr.epresse.android.R

/**
 * This Observer is used to link a download to a fragment showing an eneide ad-in, through an observed businessObjectMid
 * and its AddInsAttributes
 *
 * @param businessObjectMid is the mid of the observed publication
 * @param attributes is the AddInsAttributes linked to the observed publication
 */
class AddInsDownloadObserver(private val businessObjectMid: String?, private val attributes: EneideTitleWrappers.TitleAddinsListWrapper.AddInsWrapper.AddInsAttributes) : DownloadObserver() {

    override fun onDownloadUpdate(download: DownloadInformation) {
        super.onDownloadUpdate(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.downloadErrorImageLayer?.visibility = View.INVISIBLE
            attributes.downloadImageLayer?.visibility = View.INVISIBLE
            // Only values below 100 count as still downloading. An update of 100 or more calls
            // this class's onDownloadDone, which runs the base onDownloadDone as well.
            if (download.progress < 100) {
                // A progress of -1 or below is shown as 0, while 42 is shown as 42.
                val progress = if (download.progress > -1) download.progress else 0
                attributes.progressLabel?.text = attributes.progressLabel?.resources?.getString(R.string.progress_placeholder, progress)
                // A null loader makes this comparison false, so nothing plays. Checking
                // isAnimating keeps each update from restarting a running animation.
                if (attributes.loader?.isAnimating == false) {
                    attributes.loader?.playAnimation()
                }
                attributes.downloadProgressBarBackground?.visibility = View.VISIBLE
            } else {
                onDownloadDone(download)
            } // endIf
        } // endIf
    } // endFun

    override fun onDownloadDone(download: DownloadInformation) {
        super.onDownloadDone(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.downloadProgressBarBackground?.visibility = View.VISIBLE
            attributes.loader?.visibility = View.VISIBLE
            attributes.progressLabel?.visibility = View.VISIBLE
            attributes.downloadErrorImageLayer?.visibility = View.INVISIBLE
            attributes.downloadImageLayer?.visibility = View.INVISIBLE
            // The label now shows the extraction text instead of a percentage.
            attributes.progressLabel?.setText(R.string.issue_exctraction)
            // Unlike onDownloadUpdate, this plays the loader without checking isAnimating.
            attributes.loader?.playAnimation()
        }

    }

    override fun onExtractionDone(download: DownloadInformation) {
        super.onExtractionDone(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            // All layers are removed only once extraction has finished, not when the download
            // finishes.
            attributes.removeEveryLayers()
        }
    }

    override fun onError(download: DownloadInformation) {
        super.onError(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            // The error state shows the error image and hides every progress view.
            attributes.downloadErrorImageLayer?.visibility = View.VISIBLE
            attributes.downloadImageLayer?.visibility = View.INVISIBLE
            attributes.loader?.visibility = View.INVISIBLE
            attributes.progressLabel?.visibility = View.INVISIBLE
            attributes.downloadProgressBarBackground?.visibility = View.INVISIBLE
        }
    }

    override fun onWait(download: DownloadInformation) {
        super.onWait(download)
        if (businessObjectMid != null && businessObjectMid == download.docIdentifier) {
            attributes.activateWaitingLayer()
        } // endIf
    }

} // endClass
