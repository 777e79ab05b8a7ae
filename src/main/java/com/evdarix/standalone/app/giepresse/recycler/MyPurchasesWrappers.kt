/*
 * Wraps purchased issues for a RecyclerView, either one row per publication (IssueListContainer
 * shown through IssueListWrapper) or one row per issue (IssueContainer shown through IssueWrapper
 * and SelectableIssueAttributes). Each wrapper supplies a stable id, a diff hash and sort keys,
 * and creates a view holder whose update and onBusinessObjectUpdated callbacks bind the container
 * to the row. Rows reach the hosting screen only through local broadcasts: open fragment,
 * download, retry and delete. The download and delete broadcasts are scoped by a category equal to
 * the hash code of the fragment shown in R.id.fragmentContainer. Download state is read from Realm
 * when needed, copied into the container's downloadInfo, and drawn through a DownloadObserver
 * whose callbacks toggle the row's overlay views.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.evdarix.standalone.app.giepresse.EpresseActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.PreReaderActivity
import com.evdarix.standalone.app.giepresse.app.DownloadObserver
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.Issue
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.ext.formatForDisplay
import com.evdarix.standalone.app.giepresse.fragment.EneideDetailPurchaseFragment
import com.evdarix.standalone.app.giepresse.fragment.EneideMyPurchasesFragment
import com.evdarix.standalone.app.giepresse.fragment.EneideMyPurchasesFragment.FilterType
import com.evdarix.standalone.app.giepresse.fragment.log as eneideTitleLog
import com.evdarix.standalone.app.giepresse.service.LockState
import com.evdarix.standalone.app.giepresse.service.createBundleforAzME
import com.evdarix.standalone.app.giepresse.service.displayDialogWhileLocking
import com.evdarix.standalone.app.giepresse.service.getDownload
import com.evdarix.standalone.app.giepresse.service.getDownloadsForPublicationId
import com.evdarix.standalone.app.giepresse.widget.MultiSelector
import com.evdarix.standalone.app.giepresse.widget.SimpleRoundedImageView
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R
import io.realm.Realm
import java.io.Serializable
import java.util.Observable
import java.util.Observer
import org.jetbrains.anko.runOnUiThread
import org.joda.time.DateTime
import org.koin.core.context.GlobalContext

class MyPurchasesWrappers {

    companion object {

        /**
         * Shared logger for the wrappers and holders nested below, including the click and
         * observer debug traces.
         */
        private val log = LoggerFactory.getInstance("MyPurchasesWrappers")

    }

    /**
     * Groups all issues of one publication into one row. issues must hold at least one element:
     * coverUrl and issueId read issues[0] at construction, so an empty list throws
     * IndexOutOfBoundsException. Only the two constructor properties take part in the generated
     * equals, hashCode and copy; the flags declared in the body do not.
     */
    data class IssueListContainer(val issues: List<Issue>, val parentPublication: PublicationItem): Serializable {
        /**
         * id and publicationId hold the same string, so rows are keyed per publication, not per
         * issue.
         */
        val id = parentPublication.publicationId.toString()
        var downloadInfo: DownloadInformation? = null
        var isSelected: Boolean = false
        var isDeleteMode: Boolean = false
        val publicationId = parentPublication.publicationId.toString()
        /**
         * The row cover is that of the first issue in list order, and this class does not sort the
         * list.
         */
        val coverUrl = issues[0].coverUrl.toString()
        /**
         * Defaults to DOWNLOADED, so update shows the downloaded-count badge unless the mode is
         * changed.
         */
        var isDownloadFilterMode: FilterType = FilterType.DOWNLOADED
        val issueId = issues[0].issueId.toString()

    }

    /**
     * Holds one purchased issue with its publication; as with IssueListContainer, only issue and
     * parentPublication feed equals and hashCode.
     */
    data class IssueContainer(val issue: Issue, val parentPublication: PublicationItem): Serializable {
        val issueId = issue.issueId.toString()
        /**
         * Key used to look up the Realm download record and to match DownloadObserver callbacks to
         * this row.
         */
        val downloadId = issue.docDownloadId()
        /**
         * The row id is the issue id, so two containers for the same issue get the same getId
         * value.
         */
        val id = issueId
        /**
         * Cached, unmanaged copy of the Realm download record; the holders fill it lazily and the
         * delete button clears it.
         */
        var downloadInfo: DownloadInformation? = null
        var isSelected: Boolean = false
        var isDeleteMode: Boolean = false
        val publicationId = parentPublication.publicationId.toString()
        val coverUrl = issue.coverUrl.toString()
        /**
         * Computed on each read from the issue date, so it is neither cached nor fixed at
         * construction.
         */
        val issueDate: String
            get() = issue.issueDateTime().formatForDisplay()
        var isDownloadFilterMode: FilterType = FilterType.ALL

    }

    /**
     * Base for both row wrappers, adding two keys a list sort can use: a title string and the most
     * recent purchase date.
     */
    abstract class SmartSortRecyclerViewWrapper<BusinessObjectClass : Any>(businessObject: BusinessObjectClass, wrapperType: Int, layoutId: Int) : DiffUtilSmartRecyclerViewWrapper<BusinessObjectClass>(businessObject, wrapperType, layoutId) {

        abstract fun getSortedText(): String
        abstract fun getLastPurchaseDate(): DateTime?

    }

    /**
     * Wrapper for a publication row, bound with R.layout.issue_list_item and typed by
     * WrapperType.IssueListWrapper.ordinal.
     */
    class IssueListWrapper(businessObject: IssueListContainer) : SmartSortRecyclerViewWrapper<IssueListContainer>(businessObject, WrapperType.IssueListWrapper.ordinal, R.layout.issue_list_item) {

        /**
         * Resolved from Koin's global container when the wrapper is built, then handed to the
         * holder for Realm queries.
         */
        val userDatabase: UserDatabase = GlobalContext.get().get()
        /**
         * Both getId overloads hash the publication id string, so the id stays the same when the
         * issue list inside the container changes.
         */
        override fun getId(businessObject: IssueListContainer): Long = businessObject.id.hashCode().toLong()
        override fun getSortedText(): String = businessObject.parentPublication.publicationTitle
        override fun getId(): Long = businessObject.id.hashCode().toLong()
        /**
         * Uses the data-class hashCode, so the diff sees a change when the issue list or
         * publication changes, but not when only isSelected, isDeleteMode, downloadInfo or the
         * filter mode change.
         */
        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()
        /**
         * Sorts by purchase date and takes the last entry, the latest one. For example, issues
         * bought in January and March give March, and an empty list gives null.
         */
        override fun getLastPurchaseDate(): DateTime? = businessObject.issues.sortedBy { it.purchaseDate() }.lastOrNull()?.purchaseDate()

        /**
         * A new holder is made per layout view and receives this wrapper's database reference.
         */
        override fun extractNewViewAttributes(context: Context, layoutView: View, businessObject: IssueListContainer): Any? = IssueListAttributes(layoutView, userDatabase)

        @SuppressLint("SetTextI18n", "RtlHardcoded")
        class IssueListAttributes(layoutView: View, val userDatabase: UserDatabase) : SmartRecyclerAttributes<IssueListContainer>(layoutView) {

            // Delete button, shown only in delete mode; both bind methods set its visibility
            // again.
            val delete: View = layoutView.findViewById(R.id.delete)

            // Opens the default Realm, counts the download records for the publication and closes
            // Realm before returning. A null result from the lookup counts as 0.
            fun getNumberOfDownloadedItems(publicationItem: PublicationItem): Int {
                Realm.getDefaultInstance().apply {
                    val number = getDownloadsForPublicationId(this, publicationItem.publicationId, userDatabase)?.size ?: 0
                    close()
                    return number
                }
            }

            @SuppressLint("SetTextI18n")
            override fun onBusinessObjectUpdated(businessObject: IssueListContainer, businessObjectHasChanged: Boolean) {
                super.onBusinessObjectUpdated(businessObject, businessObjectHasChanged)
                delete.visibility = if (businessObject.isDeleteMode) View.VISIBLE else View.GONE
                val imageView = itemView.findViewById<SimpleRoundedImageView>(R.id.imageView)
                // Loads the cover with a placeholder; context must be a Smartable, or the cast
                // throws ClassCastException.
                ImageDownloader.setImage(imageView, businessObject.coverUrl, EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true, null, false), (context as Smartable<*>).handler, EpresseApplication.ENEIDE_OFFLINE_CACHE_IMAGE_INSTRUCTIONS)
                val fragment = (context as? EpresseActivity)?.supportFragmentManager?.findFragmentById(R.id.fragmentContainer)
                // Becomes the broadcast category for delete requests. It is empty when the context
                // is not an EpresseActivity or when no fragment is in R.id.fragmentContainer.
                val currentFragmentHashcode = fragment?.hashCode()?.toString() ?: ""
                // isDeleteMode is also checked again inside the listener, so a click made while in
                // delete mode does nothing.
                itemView.isClickable = !businessObject.isDeleteMode
                itemView.setOnClickListener {
                    if (businessObject.isDeleteMode) {
                        return@setOnClickListener
                    }
                    // Tells receivers in the same category to hide the filter keyboard before the
                    // detail screen is opened.
                    LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("hideFilterKeyboardAction").addCategory(intentFilterCategory))
                    val args = Bundle()
                    args.putString("issueTitleExtra", businessObject.parentPublication.publicationTitle)
                    args.putInt("publicationIdExtra", businessObject.parentPublication.publicationId)
                    // The filter mode is sent as its ordinal, so changing the order of the
                    // FilterType constants changes what receivers read.
                    args.putInt("filterTypeExtra", businessObject.isDownloadFilterMode.ordinal)
                    // Asks the host to open EneideDetailPurchaseFragment with these arguments; the
                    // navigation itself happens in whatever receives openFragmentAction.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openFragmentAction")
                            .putExtra("fragmentClassName", EneideDetailPurchaseFragment::class.java.name)
                            .putExtra("bundleExtra", args))
                    if (log.isDebugEnabled) {
                        log.debug("issue with MID = '${businessObject.issueId}' has value isActivated = ${itemView.isActivated} && isSelected = ${itemView.isSelected}" + " && issue.isSelected = ${businessObject.isSelected}")
                    }
                }
                // Hides the button, clears the cached download info and broadcasts the row's
                // layoutPosition under DELETE_ISSUE_ACTION, scoped to currentFragmentHashcode.
                delete.setOnClickListener(View.OnClickListener {
                    delete.visibility = View.INVISIBLE
                    val deleteItemIntent = Intent(EneideMyPurchasesFragment.DELETE_ISSUE_ACTION).addCategory(currentFragmentHashcode)
                    deleteItemIntent.putExtra("issueSelected", layoutPosition)
                    businessObject.downloadInfo = null

                    LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(deleteItemIntent)
                })
                itemView.findViewById<TextView?>(R.id.issueTitle)?.text = businessObject.parentPublication.publicationTitle
            }

            // Runs on every update, so the badge count is queried from Realm again each time and
            // includes downloads made since the last bind.
            override fun update(businessObject: IssueListContainer, isBusinessObjectUpdated: Boolean) {
                super.update(businessObject, isBusinessObjectUpdated)
                delete.visibility = if (businessObject.isDeleteMode) View.VISIBLE else View.GONE
                if (businessObject.isDownloadFilterMode == FilterType.DOWNLOADED) {
                    val numberOfDownloadedItems = getNumberOfDownloadedItems(businessObject.parentPublication)
                    // A count of 20 or more switches to the wider badge background. For example,
                    // 19 keeps the normal background and 20 gets the large one.
                    val badgeBackground = if (numberOfDownloadedItems >= 20) R.drawable.large_download_count_badge_background else R.drawable.download_count_badge_background
                    itemView.findViewById<TextView?>(R.id.issueListCount)?.text = numberOfDownloadedItems.toString()
                    itemView.findViewById<TextView?>(R.id.issueListCount)?.setBackgroundResource(badgeBackground)
                    itemView.findViewById<TextView>(R.id.issueListCount).visibility = View.VISIBLE
                } else {
                    // Any other filter mode hides the badge entirely.
                    itemView.findViewById<TextView>(R.id.issueListCount).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Wrapper for a single-issue row using R.layout.bought_title_item. The same MultiSelector is
     * passed to every holder it creates, so selection state is shared across rows.
     */
    class IssueWrapper(businessObject: IssueContainer, private val multiSelector: MultiSelector) : SmartSortRecyclerViewWrapper<IssueContainer>(businessObject, WrapperType.IssueWrapper.ordinal, R.layout.bought_title_item) {

        val userDatabase: UserDatabase = GlobalContext.get().get()
        override fun getId(businessObject: IssueContainer): Long = businessObject.id.hashCode().toLong()
        override fun getSortedText(): String = businessObject.parentPublication.publicationTitle
        override fun getId(): Long = businessObject.id.hashCode().toLong()
        /**
         * Uses identity rather than the data-class hash. A new container instance therefore always
         * counts as changed, even with equal contents, while changes to the same instance do not.
         */
        override fun getDiffUtilHashCode(): Long = System.identityHashCode(businessObject).toLong()
        /**
         * The sort date is this issue's own purchase date.
         */
        override fun getLastPurchaseDate(): DateTime? = businessObject.issue.purchaseDate()

        override fun extractNewViewAttributes(context: Context, layoutView: View, businessObject: IssueContainer): Any? =
                SelectableIssueAttributes(layoutView, multiSelector)
    }

    /**
     * Base holder for selectable issue rows, built on SwappingHolder with the selectionState view
     * and the selected-issue background drawable. Subclasses decide whether a row needs a
     * DownloadObserver and how to build one.
     */
    abstract class SelectableDownloadAttributes(layoutView: View, multiSelector: MultiSelector) : SwappingHolder<IssueContainer>(layoutView, multiSelector, layoutView.findViewById<View>(R.id.selectionState), ContextCompat.getDrawable(layoutView.context, R.drawable.background_selected_issue)) {

        /**
         * Observer for the bound issue's download; it is kept between binds and replaced when the
         * row shows a different download id.
         */
        var downloadObserver: DownloadObserver? = null
        private val selectionState = layoutView.findViewById<View>(R.id.selectionState)
        private val focusView = layoutView.findViewById<View>(R.id.focusView)
        /**
         * Builds an observer for a download id. It is called from update below and lazily from
         * setDownloadStatusVisualFeedback.
         */
        abstract fun createDownloadObserver(identifier: String): DownloadObserver
        abstract fun mustHaveObserver(businessObject: IssueContainer): Boolean

        override fun update(businessObject: IssueContainer, isBusinessObjectUpdated: Boolean) {
            super.update(businessObject, isBusinessObjectUpdated)
            // The !! is only evaluated when downloadObserver is non-null, because || stops at the
            // first true operand. A recycled holder bound to a new downloadId therefore gets a new
            // observer or none.
            if (downloadObserver == null || businessObject.downloadId != downloadObserver!!.documentDownloadId) {
                // Rows with no download record get no observer here;
                // setDownloadStatusVisualFeedback may still create one later from a record it is
                // given.
                downloadObserver = if (mustHaveObserver(businessObject)) {
                    createDownloadObserver(businessObject.downloadId)
                } else {
                    null
                }
            }
        }

        /**
         * In selection mode, shows selectionState and hides focusView; otherwise it does the
         * reverse.
         */
        override fun setSelectable(selectable: Boolean) {
            super.setSelectable(selectable)
            selectionState?.visibility = if (selectable) View.VISIBLE else View.INVISIBLE
            focusView?.visibility = if (selectable) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Holder for one issue row. It shows the cover, title, date and a download overlay, handles
     * taps according to download status, and can be rebound from a java.util.Observable.
     */
    class SelectableIssueAttributes(layoutView: View, multiSelector: MultiSelector) : SelectableDownloadAttributes(layoutView, multiSelector), Observer {

        val userDatabase: UserDatabase = GlobalContext.get().get()
        /**
         * Lets code inside Realm.apply blocks, where this is the Realm, pass the holder to
         * tapSelection.
         */
        private val selectableHolder = this

        private val imageView = layoutView.findViewById<ImageView>(R.id.imageView)
        private val issueDate = layoutView.findViewById<TextView>(R.id.issueDate)
        private val issueTitle = layoutView.findViewById<TextView>(R.id.issueTitle)
        private val delete = layoutView.findViewById<View>(R.id.delete)

        private val downloadImageLayer = layoutView.findViewById<View>(R.id.downloadImageLayer)
        /**
         * The Lottie loader is scaled to 10% and set to loop once, when the holder is built.
         */
        private val loader = layoutView.findViewById<LottieAnimationView>(R.id.loader).apply {
            setScale(0.1F)
            loop(true)
        }
        private val progressLabel = layoutView.findViewById<TextView>(R.id.progressLabel)
        private val waitingText = layoutView.findViewById<TextView>(R.id.waitingText)
        private val downloadProgressBarBackground = layoutView.findViewById<View>(R.id.downloadProgressBarBackground)
        private val downloadErrorImageLayer = layoutView.findViewById<View>(R.id.downloadErrorImageLayer)
        private val extractionImageLayer = layoutView.findViewById<View>(R.id.extractionImageLayer)

        /**
         * Rebinds only when the notified container's id hash equals this holder's itemId, the same
         * formula the wrappers use in getId. Other rows ignore the notification.
         */
        override fun update(observable: Observable, data: Any) {
            if (data is IssueContainer && data.id.hashCode().toLong() == itemId) {
                update(data, false)
            }
        }

        /**
         * A null record first resets the overlay to the idle state for the current selection mode,
         * then the shared feedback path runs.
         */
        fun updateDownloadStatus(downloadInfo: DownloadInformation?) {
            if (downloadInfo == null) {
                setDownloadLayerVisibility(!multiSelector.isSelectable)
            }
            setDownloadStatusVisualFeedback(downloadInfo)
        }

        @SuppressLint("SetTextI18n")
        override fun update(businessObject: IssueContainer, isBusinessObjectUpdated: Boolean) {
            super.update(businessObject, isBusinessObjectUpdated)
            // INVISIBLE keeps the button's space in the layout, so showing it does not shift the
            // row.
            delete.visibility = if (businessObject.isDeleteMode) View.VISIBLE else View.INVISIBLE

            // businessObjectIdentifier is compared with the container's identity hash, so a
            // different instance with equal data still takes the Realm branch.
            if (businessObjectIdentifier == System.identityHashCode(businessObject).toLong() && (businessObject.downloadInfo == null || businessObject.downloadId == businessObject.downloadInfo?.docIdentifier)) {
                updateDownloadStatus(businessObject.downloadInfo)
            } else {
                Realm.getDefaultInstance().apply {
                    // copyFromRealm makes an unmanaged copy, so downloadInfo can still be read
                    // after close() on the next line. If no record is found, downloadInfo keeps
                    // its earlier value.
                    getDownload(this, businessObject.downloadId, userDatabase)?.let { businessObject.downloadInfo = copyFromRealm(it) }
                    close()
                }
                updateDownloadStatus(businessObject.downloadInfo)
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onBusinessObjectUpdated(businessObject: IssueContainer, businessObjectHasChanged: Boolean) {
            super.onBusinessObjectUpdated(businessObject, businessObjectHasChanged)

            delete.visibility = if (businessObject.isDeleteMode) View.VISIBLE else View.INVISIBLE

            // This is exactly the negation of the reuse test in update: Realm is queried when the
            // instance has changed or when the cached record belongs to another downloadId.
            if (businessObjectIdentifier != System.identityHashCode(businessObject).toLong() || (businessObject.downloadInfo != null && businessObject.downloadId != businessObject.downloadInfo?.docIdentifier)) {
                Realm.getDefaultInstance().apply {
                    getDownload(this, businessObject.downloadId, userDatabase)?.let { businessObject.downloadInfo = copyFromRealm(it) }
                    close()
                }
            }
            updateDownloadStatus(businessObject.downloadInfo)

            // Keeps the container's isSelected in step with the shared multiSelector; outside
            // selection mode it is always cleared.
            if (multiSelector.isSelectable) {
                businessObject.isSelected = multiSelector.isSelected(position, itemId)
            } else {
                businessObject.isSelected = false
            }

            ImageDownloader.setImage(imageView, businessObject.coverUrl, EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true, null, false), (context as Smartable<*>).handler, EpresseApplication.ENEIDE_OFFLINE_CACHE_IMAGE_INSTRUCTIONS)

            val fragment = (context as? EpresseActivity)?.supportFragmentManager?.findFragmentById(R.id.fragmentContainer)
            // Empty when the context is not an EpresseActivity or no fragment is shown; the delete
            // and download broadcasts then carry an empty category.
            val currentFragmentHashcode = fragment?.hashCode()?.toString() ?: ""

            itemView.isClickable = !businessObject.isDeleteMode
            // Reads the download record at tap time rather than using downloadInfo, so the action
            // follows the current Realm state.
            itemView.setOnClickListener {
                if (businessObject.isDeleteMode) {
                    return@setOnClickListener
                }
                Realm.getDefaultInstance().apply {
                    val download = getDownload(this, businessObject.downloadId, userDatabase)
                    setDownloadStatusVisualFeedback(download)
                    val bundle = createBundleforAzME(businessObject.issue, businessObject.parentPublication, download)
                    // No record yet: outside selection mode, the row switches to the loading look
                    // and asks the fragment to start the download, passing the whole container as
                    // a Serializable extra. In selection mode the tap does nothing here.
                    if (download == null) {
                        if (!multiSelector.isSelectable) {
                            loader.visibility = View.VISIBLE
                            progressLabel.visibility = View.VISIBLE
                            downloadProgressBarBackground.visibility = View.VISIBLE
                            downloadErrorImageLayer.visibility = View.INVISIBLE
                            downloadImageLayer.visibility = View.INVISIBLE
                            extractionImageLayer.visibility = View.INVISIBLE
                            waitingText.visibility = View.INVISIBLE
                            LocalBroadcastManager.getInstance(imageView.context).sendBroadcast(Intent("download").putExtra("downloadIssue", businessObject).addCategory(currentFragmentHashcode))
                        }
                    } else {
                        // DOWNLOADED and any status not listed fall into the empty else branch, so
                        // a tap does nothing for them.
                        when (download.getDownloadStatus()) {
                            DownloadInformation.DownloadStatus.EXTRACTED -> {
                                // tapSelection is tried first, and the issue is opened only when
                                // it returns false.
                                if (!multiSelector.tapSelection(selectableHolder)) {
                                    itemView.context?.runOnUiThread {
                                        // Runs on the UI thread. The first lambda and the success
                                        // branch of the second both log a clic_lecture event with
                                        // the analytics bundle and open PreReaderActivity for the
                                        // record's docIdentifier; displayDialogWhileLocking
                                        // decides which of them runs.
                                        displayDialogWhileLocking(itemView.context, WebServicesWrapper.getElvaviaServicesInstance(), {
                                            EpresseApplication.getEpresseAnalyticsSender().logEvent(itemView.context, EpresseApplication.AzMEEventName.clic_lecture.name, bundle)
                                            itemView.context.startActivity(PreReaderActivity.getOpenIntent(itemView.context, download.docIdentifier))
                                        }, { dialog: SweetAlertDialog?, success: Boolean, lockState: LockState?, exception: Throwable? ->
                                            if (success) {
                                                dialog?.apply {
                                                    if (isShowing) {
                                                        dismiss()
                                                    }
                                                }
                                                EpresseApplication.getEpresseAnalyticsSender().logEvent(itemView.context, EpresseApplication.AzMEEventName.clic_lecture.name, bundle)
                                                itemView.context.startActivity(PreReaderActivity.getOpenIntent(itemView.context, download.docIdentifier))
                                            } else {
                                                // On failure, the dialog, if it is still showing,
                                                // becomes an error dialog. MAX_DEVICE_ERROR uses
                                                // max_device_error formatted with the configured
                                                // maxDeviceError; any other lock state uses
                                                // device_not_authorized_to_read_article_error.
                                                itemView?.context?.apply {
                                                    dialog?.takeIf { it.isShowing }?.apply {
                                                        changeAlertType(SweetAlertDialog.ERROR_TYPE)
                                                        setTitleSingleLine(false)
                                                        val errorText = when {
                                                            success -> R.string.error_no_connection_description
                                                            lockState == LockState.MAX_DEVICE_ERROR -> R.string.max_device_error
                                                            else -> R.string.device_not_authorized_to_read_article_error
                                                        }
                                                        titleText = getString(errorText, if (lockState == LockState.MAX_DEVICE_ERROR) EpresseApplication.getConfiguration()?.lockDeviceConfig?.maxDeviceError else "")
                                                        setConfirmText(R.string.alert_ok)
                                                        setConfirmClickListener { dialog1: SweetAlertDialog -> dialog1.dismiss() }
                                                        show()
                                                    }
                                                }
                                            }
                                            if (eneideTitleLog.isWarnEnabled) {
                                                eneideTitleLog.warn("Unable to open downloaded issue because lock failed", exception)
                                            }
                                        })
                                    }
                                }
                                // Selection is read again afterwards because tapSelection may have
                                // toggled it.
                                businessObject.isSelected = multiSelector.isSelected(position, itemId)
                            }
                            DownloadInformation.DownloadStatus.ERROR -> {
                                // When the tap is not taken by selection, a failed download is
                                // retried: the row shows the error overlay over the progress
                                // background, and the record is sent under retryDownload.
                                if (!multiSelector.tapSelection(selectableHolder)) {
                                    loader.visibility = View.INVISIBLE
                                    progressLabel.visibility = View.INVISIBLE
                                    downloadProgressBarBackground.visibility = View.VISIBLE
                                    downloadErrorImageLayer.visibility = View.VISIBLE
                                    downloadImageLayer.visibility = View.INVISIBLE
                                    extractionImageLayer.visibility = View.INVISIBLE
                                    LocalBroadcastManager.getInstance(imageView.context).sendBroadcast(Intent("download").putExtra("retryDownload", download).addCategory(currentFragmentHashcode))
                                }
                                businessObject.isSelected = multiSelector.isSelected(position, itemId)
                            }
                            // A waiting download is sent again like a new one, but only outside
                            // selection mode; selection state is not touched in this branch.
                            DownloadInformation.DownloadStatus.WAITING -> {
                                if (!multiSelector.isSelectable) {
                                    loader.visibility = View.VISIBLE
                                    progressLabel.visibility = View.VISIBLE
                                    downloadProgressBarBackground.visibility = View.VISIBLE
                                    downloadErrorImageLayer.visibility = View.INVISIBLE
                                    downloadImageLayer.visibility = View.INVISIBLE
                                    extractionImageLayer.visibility = View.INVISIBLE
                                    waitingText.visibility = View.INVISIBLE
                                    LocalBroadcastManager.getInstance(imageView.context).sendBroadcast(Intent("download").putExtra("downloadIssue", businessObject).addCategory(currentFragmentHashcode))
                                }
                            }
                            // Download already in progress: the loader is shown, and its animation
                            // starts only if it is not already running, so repeated taps do not
                            // restart it.
                            DownloadInformation.DownloadStatus.PREPARING_DOWNLOAD, DownloadInformation.DownloadStatus.DOWNLOADING -> {
                                loader.visibility = View.VISIBLE
                                progressLabel.visibility = View.VISIBLE
                                if (!loader.isAnimating) {
                                    loader.playAnimation()
                                }
                                downloadProgressBarBackground.visibility = View.INVISIBLE
                                downloadErrorImageLayer.visibility = View.INVISIBLE
                                downloadImageLayer.visibility = View.INVISIBLE
                                extractionImageLayer.visibility = View.INVISIBLE
                                waitingText.visibility = View.INVISIBLE
                            }
                            else -> {
                            }
                        }
                    }
                    // Closes the Realm opened for this tap; it runs after every branch of the
                    // when.
                    close()
                }
                if (log.isDebugEnabled) {
                    log.debug("issue with MID = '${businessObject.issueId}' has value isActivated = ${itemView.isActivated} && isSelected = ${itemView.isSelected}" + " && issue.isSelected = ${businessObject.isSelected}")
                }
            }
            delete.setOnClickListener(View.OnClickListener {
                delete.visibility = View.INVISIBLE
                val deleteItemIntent = Intent(EneideMyPurchasesFragment.DELETE_ISSUE_ACTION).addCategory(currentFragmentHashcode)
                deleteItemIntent.putExtra("issueSelected", layoutPosition)
                businessObject.downloadInfo = null

                LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(deleteItemIntent)
            })

            // Title and date are filled in on every full bind, and the date is made visible each
            // time.
            issueTitle.text = businessObject.parentPublication.publicationTitle
            issueDate.text = businessObject.issueDate
            issueDate.visibility = View.VISIBLE

        }

        /**
         * true shows the download icon and hides the progress background; false hides the icon and
         * shows the background. Every other overlay view is hidden in both cases.
         */
        fun setDownloadLayerVisibility(isVisible: Boolean) {
            downloadImageLayer.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            downloadProgressBarBackground.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
            downloadErrorImageLayer.visibility = View.INVISIBLE
            extractionImageLayer.visibility = View.INVISIBLE
            waitingText.visibility = View.INVISIBLE
            loader.visibility = View.INVISIBLE
            progressLabel.visibility = View.INVISIBLE
        }

        /**
         * Sends a record to the matching DownloadObserver callback; a null record only resets the
         * overlay. For example, a DOWNLOADING record at 42 ends in onDownloadUpdate, and the label
         * then reads "42 %".
         */
        fun setDownloadStatusVisualFeedback(download: DownloadInformation?) {
            if (download == null) {
                setDownloadLayerVisibility(!multiSelector.isSelectable)
            } else {
                if (downloadObserver == null) {
                    // The observer is created lazily from the record's docIdentifier when none
                    // exists, for instance when mustHaveObserver found no record during update but
                    // a record is given here.
                    downloadObserver = createDownloadObserver(download.docIdentifier)
                }
                if (downloadObserver != null) {
                    when (download.getDownloadStatus()) {
                        DownloadInformation.DownloadStatus.WAITING -> downloadObserver?.onWait(download)
                        DownloadInformation.DownloadStatus.PREPARING_DOWNLOAD, DownloadInformation.DownloadStatus.DOWNLOADING -> downloadObserver?.onDownloadUpdate(download)
                        DownloadInformation.DownloadStatus.DOWNLOADED -> downloadObserver?.onDownloadDone(download)
                        DownloadInformation.DownloadStatus.EXTRACTED -> downloadObserver?.onExtractionDone(download)
                        DownloadInformation.DownloadStatus.ERROR -> downloadObserver?.onError(download)
                        else -> {
                        }
                    }
                }
            }
        }

        /**
         * Returns an observer whose callbacks act only when the record's docIdentifier equals the
         * observer's documentDownloadId, so updates for other downloads leave this row unchanged.
         */
        override fun createDownloadObserver(identifier: String): DownloadObserver {
            if (log.isDebugEnabled) {
                log.debug("createDownloadObserver called for identifier=" + identifier)
            }
            return object : DownloadObserver(identifier) {
                /**
                 * Shows the loader stopped at frame 0, with an empty label over the progress
                 * background.
                 */
                override fun onWait(download: DownloadInformation) {
                    super.onWait(download)
                    if (documentDownloadId != null && documentDownloadId == download.docIdentifier) {
                        loader.visibility = View.VISIBLE
                        loader.cancelAnimation()
                        loader.progress = 0f
                        progressLabel.text = ""
                        progressLabel.visibility = View.VISIBLE
                        downloadProgressBarBackground.visibility = View.VISIBLE
                        downloadErrorImageLayer.visibility = View.INVISIBLE
                        downloadImageLayer.visibility = View.INVISIBLE
                        extractionImageLayer.visibility = View.INVISIBLE
                        waitingText.visibility = View.INVISIBLE
                    }
                }

                /**
                 * The loader stays visible over the progress background, and the label switches to
                 * the issue_exctraction string.
                 */
                override fun onDownloadDone(download: DownloadInformation) {
                    super.onDownloadDone(download)
                    if (documentDownloadId != null && documentDownloadId == download.docIdentifier) {
                        loader.visibility = View.VISIBLE
                        progressLabel.visibility = View.VISIBLE
                        extractionImageLayer.visibility = View.INVISIBLE
                        downloadProgressBarBackground.visibility = View.VISIBLE
                        downloadErrorImageLayer.visibility = View.INVISIBLE
                        downloadImageLayer.visibility = View.INVISIBLE
                        waitingText.visibility = View.INVISIBLE
                        progressLabel.setText(R.string.issue_exctraction)
                    }
                }

                override fun onDownloadUpdate(download: DownloadInformation) {
                    super.onDownloadUpdate(download)
                    if (documentDownloadId != null && documentDownloadId == download.docIdentifier) {
                        downloadErrorImageLayer.visibility = View.INVISIBLE
                        extractionImageLayer.visibility = View.INVISIBLE
                        downloadImageLayer.visibility = View.INVISIBLE
                        waitingText.visibility = View.INVISIBLE
                        loader.visibility = View.VISIBLE
                        progressLabel.visibility = View.VISIBLE
                        // Values below 100 show a percentage while the animation runs; for
                        // example, 42 gives "42 %" and -5 gives "0 %". A value of 100 or more is
                        // passed to onDownloadDone instead.
                        if (download.progress < 100) {
                            // A negative progress is shown as 0 %
                            val progress = if (download.progress > -1) download.progress else 0
                            progressLabel.text = "$progress %"
                            if (!loader.isAnimating) {
                                loader.playAnimation()
                            }
                            downloadProgressBarBackground.visibility = View.VISIBLE
                        } else {
                            onDownloadDone(download)
                        }
                    }
                }

                /**
                 * Hides every overlay view, leaving the cover uncovered.
                 */
                override fun onExtractionDone(download: DownloadInformation) {
                    super.onExtractionDone(download)
                    if (documentDownloadId != null && documentDownloadId == download.docIdentifier) {
                        loader.visibility = View.INVISIBLE
                        progressLabel.visibility = View.INVISIBLE
                        downloadImageLayer.visibility = View.INVISIBLE
                        downloadProgressBarBackground.visibility = View.INVISIBLE
                        downloadErrorImageLayer.visibility = View.INVISIBLE
                        extractionImageLayer.visibility = View.INVISIBLE
                        waitingText.visibility = View.INVISIBLE
                    }
                }

                /**
                 * Shows only the error layer; the loader, label and progress background are
                 * hidden.
                 */
                override fun onError(download: DownloadInformation) {
                    super.onError(download)
                    if (documentDownloadId != null && documentDownloadId == download.docIdentifier) {
                        loader.visibility = View.INVISIBLE
                        progressLabel.visibility = View.INVISIBLE
                        downloadErrorImageLayer.visibility = View.VISIBLE
                        extractionImageLayer.visibility = View.INVISIBLE
                        downloadImageLayer.visibility = View.INVISIBLE
                        downloadProgressBarBackground.visibility = View.INVISIBLE
                        waitingText.visibility = View.INVISIBLE
                    }
                }
            }
        }

        /**
         * Returns true when Realm holds a download record for this downloadId; Realm is closed
         * before the result is returned.
         */
        override fun mustHaveObserver(businessObject: IssueContainer): Boolean {
            Realm.getDefaultInstance().apply {
                val download = getDownload(this, businessObject.downloadId, userDatabase)
                val hasObserver = download != null
                close()
                return hasObserver
            }
        }
    }
}
