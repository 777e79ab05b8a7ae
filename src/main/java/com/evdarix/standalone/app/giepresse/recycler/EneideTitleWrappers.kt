/*
 * Builds the rows of a publication's title screen: an issue header, purchase and premium offer
 * panels, horizontal carousels of add-ins, recommended titles, previous issues and top articles,
 * and a static free-issue banner. Each wrapper pairs a business object with a layout and a
 * WrapperType ordinal, and creates an attributes holder that binds its views in
 * onBusinessObjectUpdated. Carousel holders share AbstractRecyclerListAttributes, which rebuilds
 * child wrappers on every bind and passes them to a nested adapter. Download-aware holders share
 * DownloadAttributes, which chooses a DownloadObserver before the base update runs. Most taps
 * become local broadcasts tagged with intentFilterCategory, and each Realm instance is closed
 * right after its read.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.airbnb.lottie.LottieAnimationView
import com.evdarix.standalone.app.giepresse.AuthenticationActivity
import com.evdarix.standalone.app.giepresse.DetailArticlyActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.PreReaderActivity
import com.evdarix.standalone.app.giepresse.app.DownloadObserver
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.app.PartnerSettings
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer
import com.evdarix.standalone.app.giepresse.bo.elvavia.ArticleItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.OfferType
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.bo.elvavia.Subscription
import com.evdarix.standalone.app.giepresse.bo.elvavia.UserInfoResponse
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.ext.formatForDisplay
import com.evdarix.standalone.app.giepresse.service.getDownload
import com.evdarix.standalone.app.giepresse.ws.Hosts
import com.evdarix.standalone.app.giepresse.widget.SimpleRoundedImageView
import com.evdarix.standalone.app.giepresse.widget.setTextFromHtml
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.download.DownloadSpecs
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import fr.epresse.android.R
import io.realm.Realm
import java.io.Serializable
import java.text.DecimalFormat
import org.koin.core.context.GlobalContext

/**
 * Holds the wrappers and holders as nested types. Its only state is the logger below.
 */
object EneideTitleWrappers {

    /**
     * Used by the nested holders for debug traces. Each call site checks isDebugEnabled first, so
     * the message is only built when debug logging is on.
     */
    @JvmField
    val log: Logger = LoggerFactory.getInstance(EneideTitleWrappers::class.java)

    /**
     * Serializable snapshot of what the offer panels need for one issue. TitleOfferAttributes
     * reads issue, offers, subscriptions and skuPrice. TitlePremiumOfferAttributes reads
     * subscriptions, totalNumberOfUnlockForWhitelabel and isPremiumUsageBlacklisted. The two
     * factories fill these groups separately, and the unlock counters keep -1 when they are not
     * supplied.
     */
    data class PurchaseMethod(
        val issue: Publications.Issue,
        val offers: List<Offer>?,
        val subscriptions: List<Subscription>,
        val totalNumberOfUnlockForWhitelabel: Int = -1,
        val remainingNumberOfUnlockForWhitelabel: Int = -1,
        val skuPrice: String?,
        val isPremiumUsageBlacklisted: Boolean = false
    ) : Serializable {
        companion object {
            /**
             * Builds the store-purchase variant. The unlock counters keep their -1 defaults and
             * isPremiumUsageBlacklisted stays false. A null response gives an empty subscription
             * list rather than null, so readers of subscriptions never need a null check.
             */
            @JvmStatic
            fun createPurchaseMethod(
                issue: Publications.Issue,
                offers: List<Offer>,
                response: UserInfoResponse?,
                skuPrice: String?
            ): PurchaseMethod {
                // skuPrice is passed by name because the defaulted counter parameters sit before
                // it in the constructor.
                return PurchaseMethod(
                    issue,
                    offers,
                    response?.subscriptions ?: listOf(),
                    skuPrice = skuPrice
                )
            }

            @JvmStatic
            @JvmOverloads
            fun createPurchaseMethod(
                issue: Publications.Issue,
                response: UserInfoResponse?,
                totalNumber: Int,
                remainingNumber: Int,
                isPremiumUsageBlacklisted: Boolean = false
            ): PurchaseMethod {
                return PurchaseMethod(
                    issue,
                    null,
                    response?.subscriptions ?: listOf(),
                    totalNumber,
                    remainingNumber,
                    skuPrice = null,
                    isPremiumUsageBlacklisted = isPremiumUsageBlacklisted
                )
            }
        }
    }

    /**
     * Mutable state read by TitleHeaderAttributes. titleVersions lists the editions of the title,
     * and indexOfCurrentVersion points into it. The header takes its title text and its
     * publicationId from that entry. It builds the edition menu only when there are two or more
     * versions.
     */
    data class TitleHeaderInfo(
        var currentIssue: Publications.Issue,
        var isInFavourite: Boolean = false,
        var isSummaryButtonActivated: Boolean = false,
        var isPreviewButtonActivated: Boolean = false,
        var isSubscribedToIssue: Boolean = false,
        var hasArticleFeature: Boolean = false,
        var titleVersions: List<Publications.PublicationItem>? = null,
        var indexOfCurrentVersion: Int = 0
    ) : Serializable

    /**
     * Row holding a horizontal carousel of add-in issues. The nested adapter comes from the caller
     * and is handed to the holder, which fills it with one AddInsWrapper per container.
     */
    class TitleAddinsListWrapper(businessObject: MutableList<MyPurchasesWrappers.IssueContainer>, private val recyclerAdapter: SmartRecyclerAdapter) :
        SmartRecyclerViewWrapper<MutableList<MyPurchasesWrappers.IssueContainer>>(businessObject, WrapperType.TitleAddinsListWrapper.ordinal, R.layout.issue_addins_list_layout) {

        /**
         * Returns a constant taken from the enum name, so this row keeps the same id whatever list
         * it carries.
         */
        override fun getId(businessObject: MutableList<MyPurchasesWrappers.IssueContainer>?): Long {
            return WrapperType.TitleAddinsListWrapper.name.hashCode().toLong()
        }

        override fun extractNewViewAttributes(context: Context, view: View, issues: MutableList<MyPurchasesWrappers.IssueContainer>): Any {
            return TitleAddinsListAttributes(view, recyclerAdapter)
        }

        /**
         * Finds its inner RecyclerView by id on itemView. This works even while the base init
         * runs, because itemView belongs to the library base class and not to this subclass.
         */
        class TitleAddinsListAttributes(view: View, recyclerAdapter: SmartRecyclerAdapter) :
            AbstractRecyclerListAttributes<MutableList<MyPurchasesWrappers.IssueContainer>>(view, recyclerAdapter) {
            override fun getRecyclerView(): RecyclerView? {
                return itemView.findViewById(R.id.addInsRecyclerView)
            }

            /**
             * Turning off change animations means rebinding an add-in cover through a change
             * notification does not cross-fade the item.
             */
            init {
                (getRecyclerView()?.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            }

            /**
             * Appends one wrapper per container, in list order. The base class clears viewWrappers
             * before calling this, so no wrapper survives from an earlier bind.
             */
            override fun fillWrapperList(businessObject: MutableList<MyPurchasesWrappers.IssueContainer>) {
                businessObject.forEach { addIns ->
                    viewWrappers.add(AddInsWrapper(addIns))
                }
            }
        }

        /**
         * One add-in cover in the carousel. It reuses the kiosk catalog item layout, with the
         * title area hidden by its holder.
         */
        class AddInsWrapper(businessObject: MyPurchasesWrappers.IssueContainer) :
            SmartRecyclerViewWrapper<MyPurchasesWrappers.IssueContainer>(
                businessObject, WrapperType.AddInsWrapper.ordinal,
                R.layout.kiosk_catalog_item
            ) {

            /**
             * Uses the issue id as the item id, so two containers for the same issue share an id.
             */
            override fun getId(businessObject: MyPurchasesWrappers.IssueContainer): Long {
                return businessObject.issueId.toLong()
            }

            override fun extractNewViewAttributes(context: Context, view: View, issue: MyPurchasesWrappers.IssueContainer): Any {
                return AddInsAttributes(view)
            }

            /**
             * Binds an add-in cover and shows its download state with overlay layers: a download
             * icon, a loader, a progress label with its background, and an error icon. Tapping an
             * issue with rights either opens the extracted document or broadcasts downloadAddIns.
             * Tapping without rights does nothing.
             */
            @SuppressLint("WrongViewCast")
            class AddInsAttributes(view: View) :
                DownloadAttributes<MyPurchasesWrappers.IssueContainer>(view) {

                private val imageView: ImageView? = view.findViewById(R.id.imageView)
                val downloadImageLayer: View? = view.findViewById(R.id.downloadImageLayer)
                val downloadProgressBarBackground: View? = view.findViewById(R.id.downloadProgressBarBackground)
                val loader: LottieAnimationView? = view.findViewById(R.id.loader)
                val downloadErrorImageLayer: View? = view.findViewById(R.id.downloadErrorImageLayer)
                private val issueTitleLayout: View? = view.findViewById(R.id.issueTitleLayout)
                val progressLabel: TextView? = view.findViewById(R.id.progressLabel)

                /**
                 * Hides the title area and the extraction layer once per holder, since the bind
                 * code here never shows them again. The loader animation is shrunk to a tenth of
                 * its size.
                 */
                init {
                    issueTitleLayout?.visibility = View.GONE
                    loader?.scale = 0.1f
                    val extractionImageLayer: View? = itemView.findViewById(R.id.extractionImageLayer)
                    extractionImageLayer?.visibility = View.GONE
                }

                override fun getIssue(businessObject: MyPurchasesWrappers.IssueContainer): Publications.Issue {
                    return businessObject.issue
                }

                /**
                 * Runs after onBeforeOnBusinessObjectUpdated has already refreshed the overlays,
                 * so this step only sets the cover and the click handler.
                 */
                override fun onBusinessObjectUpdated(businessObject: MyPurchasesWrappers.IssueContainer, forceUpdate: Boolean) {
                    super.onBusinessObjectUpdated(businessObject, forceUpdate)

                    ImageDownloader.setImage(
                        imageView,
                        businessObject.coverUrl,
                        EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true, null, false),
                        (context as Smartable<*>).handler,
                        EpresseApplication.ENEIDE_CACHE_IMAGE_INSTRUCTIONS
                    )
                    // The handler captures this container and reads the download from Realm again
                    // at tap time instead of using the cached downloadInfo, so it acts on the
                    // latest stored status.
                    itemView.setOnClickListener {
                        if (businessObject.issue.hasRight()) {
                            val userDatabase = GlobalContext.get().get<UserDatabase>()
                            if (userDatabase.isUserLoggedIn()) {
                                val db = Realm.getDefaultInstance()
                                // Refreshes the overlays before deciding. If no observer exists
                                // yet and a record is found, this call creates one.
                                val downloadInformation = db.getDownload(businessObject.downloadId)
                                setDownloadStatusVisualFeedback(downloadInformation, businessObject.issue.hasRight())
                                if (downloadInformation != null) {
                                    // EXTRACTED opens the reader on the stored docIdentifier, and
                                    // no broadcast is sent.
                                    if (downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.EXTRACTED) {
                                        itemView.context.startActivity(PreReaderActivity.getOpenIntent(itemView.context, downloadInformation.docIdentifier))
                                    } else if (downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR) {
                                        loader?.visibility = View.INVISIBLE
                                        downloadProgressBarBackground?.visibility = View.VISIBLE
                                        downloadErrorImageLayer?.visibility = View.VISIBLE
                                        downloadImageLayer?.visibility = View.INVISIBLE
                                        val intentDownload = Intent("downloadAddIns").putExtra("AddIns", businessObject.issue)
                                        LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intentDownload.addCategory(intentFilterCategory))
                                    } else if (downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.WAITING) {
                                        activateWaitingLayer()
                                        val intentDownload = Intent("downloadAddIns").putExtra("AddIns", businessObject.issue)
                                        LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intentDownload.addCategory(intentFilterCategory))
                                    }
                                } else {
                                    // No stored record yet: the waiting layer appears at once and
                                    // the download is requested.
                                    activateWaitingLayer()
                                    val intentDownload = Intent("downloadAddIns").putExtra("AddIns", businessObject.issue)
                                    LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intentDownload.addCategory(intentFilterCategory))
                                }
                                // Closed after every logged-in path. The intents built above carry
                                // only the issue and a document identifier string, not
                                // Realm-managed objects.
                                db.close()
                            } else {
                                // A logged-out user who taps an issue with rights gets a broadcast
                                // asking for login instead of a download.
                                LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(Intent("mustBeLoggedInBeforeDownload")
                                    .addCategory(intentFilterCategory))
                            }
                        }
                    }
                }

                /**
                 * Runs before the base update. It first lets DownloadAttributes choose
                 * downloadObserver through mustHaveObserver. When the identity check passes and
                 * the cached downloadInfo is absent or matches downloadId, the cache drives the
                 * overlays without a Realm read. Otherwise the record is read and copied out of
                 * Realm, so it stays usable after db.close().
                 */
                override fun onBeforeOnBusinessObjectUpdated(businessObject: MyPurchasesWrappers.IssueContainer, forceUpdate: Boolean) {
                    super.onBeforeOnBusinessObjectUpdated(businessObject, forceUpdate)
                    // The same container bound again keeps its cached download information
                    if (businessObjectIdentifier == System.identityHashCode(businessObject).toLong()) {
                        // A null cache on a rebind of the same object shows the plain download
                        // icon, or clears the overlays if the issue has no rights, without a
                        // database read.
                        if (businessObject.downloadInfo == null) {
                            setDownloadStatusVisualFeedback(businessObject.downloadInfo, businessObject.issue.hasRight())
                            return
                        }
                        // The cache still applies when downloadId equals the docIdentifier of the
                        // cached record.
                        if (businessObject.downloadId == businessObject.downloadInfo?.docIdentifier) {
                            setDownloadStatusVisualFeedback(businessObject.downloadInfo, businessObject.issue.hasRight())
                            return
                        }
                    }
                    val db = Realm.getDefaultInstance()
                    val downloadInformation = db.getDownload(businessObject.downloadId)
                    // When no record is found, an earlier cached value is kept. This method only
                    // ever overwrites downloadInfo with a non-null copy.
                    if (downloadInformation != null) {
                        businessObject.downloadInfo = db.copyFromRealm(downloadInformation)
                    }
                    db.close()
                    setDownloadStatusVisualFeedback(businessObject.downloadInfo, businessObject.issue.hasRight())
                }

                /**
                 * anchor carries whether the issue has rights. Without rights, all five overlays
                 * are hidden. With rights and a record, the status goes to downloadObserver, which
                 * is created first if missing. With rights and no record, only the download icon
                 * shows. Example: DOWNLOADING calls onDownloadUpdate, which shows the waiting
                 * layer.
                 */
                fun setDownloadStatusVisualFeedback(downloadInformation: DownloadInformation?, anchor: Boolean) {
                    if (anchor) {
                        if (downloadInformation != null) {
                            if (downloadObserver == null) {
                                downloadObserver = createDownloadObserver(downloadInformation.docIdentifier)
                            }
                            when (downloadInformation.getDownloadStatus()) {
                                DownloadInformation.DownloadStatus.ERROR -> downloadObserver?.onError(downloadInformation)
                                DownloadInformation.DownloadStatus.DOWNLOADING -> downloadObserver?.onDownloadUpdate(downloadInformation)
                                DownloadInformation.DownloadStatus.PREPARING_DOWNLOAD -> downloadObserver?.onDownloadUpdate(downloadInformation)
                                DownloadInformation.DownloadStatus.DOWNLOADED -> downloadObserver?.onDownloadDone(downloadInformation)
                                DownloadInformation.DownloadStatus.WAITING -> downloadObserver?.onWait(downloadInformation)
                                DownloadInformation.DownloadStatus.EXTRACTED -> downloadObserver?.onExtractionDone(downloadInformation)
                            }
                        } else {
                            downloadImageLayer?.visibility = View.VISIBLE
                            loader?.visibility = View.INVISIBLE
                            progressLabel?.visibility = View.INVISIBLE
                            downloadProgressBarBackground?.visibility = View.INVISIBLE
                            downloadErrorImageLayer?.visibility = View.INVISIBLE
                        }
                    } else {
                        removeEveryLayers()
                    }
                }

                /**
                 * Waiting, in-progress and downloaded-but-not-extracted all show the same waiting
                 * layer. Only extraction clears every layer, leaving the bare cover. Error shows
                 * the error icon over the progress background.
                 */
                override fun createDownloadObserver(docIdentifier: String?): DownloadObserver {
                    return object : DownloadObserver(docIdentifier) {
                        override fun onWait(downloadInformation: DownloadInformation?) {
                            activateWaitingLayer()
                        }

                        override fun onDownloadUpdate(downloadInformation: DownloadInformation?) {
                            activateWaitingLayer()
                        }

                        override fun onDownloadDone(downloadInformation: DownloadInformation?) {
                            activateWaitingLayer()
                        }

                        override fun onExtractionDone(downloadInformation: DownloadInformation?) {
                            removeEveryLayers()
                        }

                        override fun onError(downloadInformation: DownloadInformation?) {
                            loader?.visibility = View.INVISIBLE
                            downloadProgressBarBackground?.visibility = View.VISIBLE
                            downloadErrorImageLayer?.visibility = View.VISIBLE
                            downloadImageLayer?.visibility = View.INVISIBLE
                        }
                    }
                }

                /**
                 * True when a download record exists for the issue's docDownloadId. Only the
                 * presence of the record matters; the record itself is not kept.
                 */
                override fun mustHaveObserver(businessObject: Publications.Issue): Boolean {
                    val db = Realm.getDefaultInstance()
                    val dlResult = db.getDownload(businessObject.docDownloadId())
                    db.close()
                    return dlResult != null
                }

                /**
                 * Hides the same five overlays that the no-rights case expects. No layer stays
                 * visible after this call.
                 */
                fun removeEveryLayers() {
                    downloadImageLayer?.visibility = View.INVISIBLE
                    loader?.visibility = View.INVISIBLE
                    progressLabel?.visibility = View.INVISIBLE
                    downloadProgressBarBackground?.visibility = View.INVISIBLE
                    downloadErrorImageLayer?.visibility = View.INVISIBLE
                }

                /**
                 * Shows the loader, label and background, and hides both icons, so the download
                 * and error icons never show at the same time as the loader.
                 */
                fun activateWaitingLayer() {
                    loader?.visibility = View.VISIBLE
                    progressLabel?.visibility = View.VISIBLE
                    downloadProgressBarBackground?.visibility = View.VISIBLE
                    downloadErrorImageLayer?.visibility = View.INVISIBLE
                    downloadImageLayer?.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Base for the carousel rows. It gives the shared nested adapter to a horizontal RecyclerView
     * inside the row. Each bind rebuilds viewWrappers through fillWrapperList and pushes them to
     * the adapter. getRecyclerView is called from this class's init, before subclass properties
     * are set, so overrides may only use itemView.
     */
    abstract class AbstractRecyclerListAttributes<T>(view: View, val recyclerAdapter: SmartRecyclerAdapter) : SmartRecyclerAttributes<T>(view) {

        /**
         * Created on the first update rather than in init, and then reused. Each holder gets
         * exactly one horizontal LinearLayoutManager.
         */
        private var layoutManager: RecyclerView.LayoutManager? = null
        abstract fun getRecyclerView(): RecyclerView?
        abstract fun fillWrapperList(businessObject: T)

        /**
         * Filled by fillWrapperList and handed to the adapter. Cleared before each fill.
         */
        val viewWrappers = mutableListOf<SmartRecyclerViewWrapper<*>>()
        /**
         * Rebuilt on every bind as well, with the articles without thumbnails.
         */
        val viewWrappersWithoutThumbs = mutableListOf<SmartRecyclerViewWrapper<*>>()

        private var businessObjectIdentifier = -1

        /**
         * setHasFixedSize tells RecyclerView that adapter content changes do not change its own
         * size. It is set before the adapter is attached.
         */
        init {
            getRecyclerView()?.setHasFixedSize(true)
            getRecyclerView()?.adapter = recyclerAdapter
        }

        /**
         * Makes sure a layout manager is attached before the base update runs.
         */
        override fun update(businessObject: T, forceUpdate: Boolean) {
            if (layoutManager == null) {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                getRecyclerView()?.layoutManager = layoutManager
            }
            super.update(businessObject, forceUpdate)
        }

        /**
         * Clears both lists before the fill, so neither carries items from the previous business
         * object. The full new list then replaces the adapter's wrappers in one updateWrappers
         * call.
         */
        override fun onBusinessObjectUpdated(businessObject: T, forceUpdate: Boolean) {
            super.onBusinessObjectUpdated(businessObject, forceUpdate)

            viewWrappers.clear()
            viewWrappersWithoutThumbs.clear()
            fillWrapperList(businessObject)
            recyclerAdapter.updateWrappers(viewWrappers, com.talvovel.recyclerview.adapter.SmartRecyclerAdapter.UpdateType.REMOVE_OLD_DATA_AT_ONCE)
        }
    }

    /**
     * Base for holders that track a download. update first calls onBeforeOnBusinessObjectUpdated,
     * which sets or clears downloadObserver, and only then runs the base update. Bind code
     * therefore sees an observer already chosen for the current issue. Subclasses supply the
     * issue, the observer rule and the observer callbacks.
     */
    abstract class DownloadAttributes<T>(view: View) : SmartRecyclerAttributes<T>(view) {

        /**
         * The setter only adds a debug trace. Any value, null included, is stored as given.
         */
        var downloadObserver: DownloadObserver? = null
            set(value) {
                if (log.isDebugEnabled) {
                    log.debug("Adding the download observer with class '${javaClass.name}'")
                }
                field = value
            }

        override fun update(businessObject: T, forceUpdate: Boolean) {
            onBeforeOnBusinessObjectUpdated(businessObject, forceUpdate)
            super.update(businessObject, forceUpdate)
        }

        /**
         * Default rule: a new observer for the issue's docDownloadId when mustHaveObserver is
         * true, and null otherwise. The observer is replaced on every update, even when the issue
         * stays the same.
         */
        open fun onBeforeOnBusinessObjectUpdated(businessObject: T, forceUpdate: Boolean) {
            if (log.isDebugEnabled) {
                log.debug("onBeforeOnBusinessObjectUpdated")
            }
            downloadObserver = if (mustHaveObserver(getIssue(businessObject))) {
                createDownloadObserver(getIssue(businessObject).docDownloadId())
            } else {
                null
            }
        }

        /**
         * Called with the identifier the observer should follow. Its callbacks update this
         * holder's views.
         */
        abstract fun createDownloadObserver(docIdentifier: String?): DownloadObserver

        /**
         * Maps the row's business object to the issue whose download is tracked.
         */
        abstract fun getIssue(businessObject: T): Publications.Issue

        /**
         * Decides whether update should create an observer for the issue at all.
         */
        abstract fun mustHaveObserver(businessObject: Publications.Issue): Boolean
    }

    /**
     * SmartRecyclerView wrapper for a list of [Publications.PublicationItem]
     */
    class RecommendedListWrapper(
        publicationIdList: MutableList<Publications.PublicationItem>,
        private val recyclerAdapter: SmartRecyclerAdapter
    ) :
        SmartRecyclerViewWrapper<MutableList<Publications.PublicationItem>>(
            publicationIdList, WrapperType.RecommendedListWrapper.ordinal,
            R.layout.recommended_item_list_layout
        ) {

        /**
         * Returns a constant from the enum name, so the row keeps one id whatever list it carries.
         */
        override fun getId(businessObject: MutableList<Publications.PublicationItem>): Long {
            return WrapperType.RecommendedListWrapper.name.hashCode().toLong()
        }

        override fun extractNewViewAttributes(context: Context, view: View, strings: MutableList<Publications.PublicationItem>): Any {
            return RecommendedListAttributes(view, recyclerAdapter)
        }

        /**
         * Fills the carousel with one RecommendedIssueWrapper per publication, in list order.
         */
        class RecommendedListAttributes(view: View, recyclerAdapter: SmartRecyclerAdapter) :
            AbstractRecyclerListAttributes<MutableList<Publications.PublicationItem>>(view, recyclerAdapter) {

            override fun getRecyclerView(): RecyclerView? {
                return itemView.findViewById(R.id.recommendedTitleRecyclerView)
            }

            override fun fillWrapperList(businessObject: MutableList<Publications.PublicationItem>) {
                businessObject.forEach { publicationItem ->
                    viewWrappers.add(RecommendedIssueWrapper(publicationItem))
                }
            }

            class RecommendedIssueWrapper(businessObject: Publications.PublicationItem) :
                SmartRecyclerViewWrapper<Publications.PublicationItem>(
                    businessObject, WrapperType.RecommendedIssueWrapper.ordinal,
                    R.layout.kiosk_catalog_item
                ) {

                override fun extractNewViewAttributes(context: Context, view: View, issue: Publications.PublicationItem): Any {
                    return RecommendedAttributes(view)
                }

                /**
                 * Shows a recommended title's cover with the title area hidden. A tap hands the
                 * choice to broadcast receivers.
                 */
                @SuppressLint("WrongViewCast")
                class RecommendedAttributes(view: View) :
                    SmartRecyclerAttributes<Publications.PublicationItem>(view) {

                    private val imageView: ImageView? = view.findViewById(R.id.imageView)
                    private val issueTitleLayout: View? = view.findViewById(R.id.issueTitleLayout)

                    init {
                        issueTitleLayout?.visibility = View.GONE
                    }

                    override fun onBusinessObjectUpdated(businessObject: Publications.PublicationItem, forceUpdate: Boolean) {
                        super.onBusinessObjectUpdated(businessObject, forceUpdate)
                        // The cover comes from the first entry of issuesData. A null or empty
                        // issuesData passes a null URL to ImageDownloader.
                        ImageDownloader.setImage(
                            imageView,
                            businessObject.issuesData?.firstOrNull()?.coverUrl(),
                            EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true, null, false),
                            (context as Smartable<*>).handler,
                            EpresseApplication.ENEIDE_CACHE_IMAGE_INSTRUCTIONS
                        )
                        // A tap broadcasts openRecommendedTitle with the publicationId under
                        // titleIdentifier. This holder does not navigate by itself.
                        itemView.setOnClickListener {
                            if (log.isDebugEnabled) {
                                log.debug(businessObject.toString())
                            }
                            val openRecommendedTitle = Intent("openRecommendedTitle")
                            openRecommendedTitle.putExtra("titleIdentifier", businessObject.publicationId)
                            LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(openRecommendedTitle.addCategory(intentFilterCategory))
                        }
                    }
                }
            }
        }
    }

    /**
     * SmartRecyclerView wrapper for a list of [Publications.Issue]
     */
    class PreviousIssueListWrapper(businessObject: MutableList<Publications.Issue>, private val recyclerAdapter: SmartRecyclerAdapter) :
        SmartRecyclerViewWrapper<MutableList<Publications.Issue>>(
            businessObject, WrapperType.PreviousIssueListWrapper.ordinal,
            R.layout.previous_issue_list_layout
        ) {

        override fun extractNewViewAttributes(context: Context, view: View, issues: MutableList<Publications.Issue>): Any {
            return PreviousIssueListAttributes(view, recyclerAdapter)
        }

        /**
         * Fills the carousel with one PreviousIssueWrapper per issue, in list order.
         */
        class PreviousIssueListAttributes(view: View, recyclerAdapter: SmartRecyclerAdapter) :
            AbstractRecyclerListAttributes<MutableList<Publications.Issue>>(view, recyclerAdapter) {

            override fun getRecyclerView(): RecyclerView? {
                return itemView.findViewById(R.id.previousIssueRecyclerView)
            }

            override fun fillWrapperList(businessObject: MutableList<Publications.Issue>) {
                businessObject.forEach { issue ->
                    viewWrappers.add(PreviousIssueWrapper(issue))
                }
            }
        }

        class PreviousIssueWrapper(businessObject: Publications.Issue) :
            SmartRecyclerViewWrapper<Publications.Issue>(
                businessObject, WrapperType.PreviousIssueWrapper.ordinal,
                R.layout.kiosk_catalog_item
            ) {

            override fun extractNewViewAttributes(context: Context, view: View, issue: Publications.Issue): Any {
                return PreviousIssueAttributes(view)
            }

            /**
             * Binds a previous issue's cover. Unlike the other covers here, its title area stays
             * visible and shows the formatted issue date.
             */
            @SuppressLint("WrongViewCast")
            class PreviousIssueAttributes(view: View) :
                SmartRecyclerAttributes<Publications.Issue>(view) {

                private val imageView: ImageView? = view.findViewById(R.id.imageView)
                private val issueTitle: TextView? = view.findViewById(R.id.issueTitle)

                override fun onBusinessObjectUpdated(businessObject: Publications.Issue, forceUpdate: Boolean) {
                    super.onBusinessObjectUpdated(businessObject, forceUpdate)
                    // The text is the issue date formatted through formatForDisplay, not the issue
                    // title.
                    issueTitle?.text = businessObject.issueDateTime().formatForDisplay()

                    ImageDownloader.setImage(
                        imageView,
                        businessObject.coverUrl(),
                        EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true, null, false),
                        (context as Smartable<*>).handler,
                        EpresseApplication.ENEIDE_CACHE_IMAGE_INSTRUCTIONS
                    )
                    // A tap broadcasts changeIssue with the issueId, so receivers can switch the
                    // screen to that issue.
                    itemView.setOnClickListener {
                        if (log.isDebugEnabled) {
                            log.debug(businessObject.issueId.toString())
                        }
                        val openRecommendedTitle = Intent("changeIssue")
                        openRecommendedTitle.putExtra("issueId", businessObject.issueId)
                        LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(openRecommendedTitle.addCategory(intentFilterCategory))
                    }
                }
            }
        }
    }

    /**
     * Static banner row with no business object. Its holder ignores updates, so the layout stays
     * as it was inflated.
     */
    class FreeIssueBannerWrapper : SmartRecyclerViewWrapper<Any>(
        null, WrapperType.FreeIssueBannerWrapper.ordinal,
        R.layout.free_issue_banner_layout
    ) {

        override fun extractNewViewAttributes(context: Context, view: View, o: Any?): Any =
            FreeIssueBannerAttributes(view)

        class FreeIssueBannerAttributes(view: View) : SmartRecyclerAttributes<Any>(view) {
            override fun update(businessObject: Any?, forceUpdate: Boolean) {
                // Doesn't need update
            }
        }
    }

    /**
     * Carousel of top articles for the displayed issue. The issue is passed down to each article,
     * because the article link ends with its puc.
     */
    class TopArticleListWrapper(
        businessObject: List<ArticleItem>,
        private val recyclerAdapter: SmartRecyclerAdapter,
        private val currentDisplayedIssue: Publications.Issue
    ) :
        SmartRecyclerViewWrapper<List<ArticleItem>>(
            businessObject, WrapperType.TopArticleListWrapper.ordinal,
            R.layout.top_article_list_layout
        ) {

        override fun extractNewViewAttributes(context: Context, view: View, o: List<ArticleItem>): Any {
            return TopArticleListAttributes(view, recyclerAdapter, currentDisplayedIssue)
        }

        class TopArticleListAttributes(
            view: View,
            recyclerAdapter: SmartRecyclerAdapter,
            private val currentDisplayedIssue: Publications.Issue
        ) : AbstractRecyclerListAttributes<List<ArticleItem>>(view, recyclerAdapter) {

            override fun getRecyclerView(): RecyclerView? {
                return itemView.findViewById(R.id.topArticleRecyclerView)
            }

            /**
             * Articles with a thumbnail come first, in order. Articles without one are added only
             * when fewer than four have thumbnails, and then all of them are added. A button
             * wrapper always ends the list. Example: 2 with and 3 without gives 2 + 3 + 1 = 6
             * items. 5 with and 3 without gives 5 + 1 = 6, and the three are dropped.
             */
            override fun fillWrapperList(businessObject: List<ArticleItem>) {
                businessObject.forEach {
                    if (it.thumbnail != null) {
                        viewWrappers.add(TopArticleWrapper(it, currentDisplayedIssue))
                    } else {
                        viewWrappersWithoutThumbs.add(TopArticleWrapper(it, currentDisplayedIssue))
                    }
                }
                if (viewWrappers.size < 4) {
                    viewWrappersWithoutThumbs.forEach {
                        viewWrappers.add(it)
                    }
                }
                // A throwaway Any() serves as the business object, because the button row shows no
                // data.
                viewWrappers.add(TopArticleButtonWrapper(Any()))
            }
        }

        class TopArticleWrapper(
            businessObject: ArticleItem,
            private val currentDisplayedIssue: Publications.Issue
        ) :
            SmartRecyclerViewWrapper<ArticleItem>(
                businessObject, WrapperType.TopArticleWrapper.ordinal,
                R.layout.top_article_item
            ) {

            override fun extractNewViewAttributes(context: Context, view: View, article: ArticleItem): Any {
                return TopArticleAttributes(view, currentDisplayedIssue)
            }

            /**
             * Looks up its views on every bind rather than caching them.
             */
            class TopArticleAttributes(view: View, private val currentDisplayedIssue: Publications.Issue) :
                SmartRecyclerAttributes<ArticleItem>(view) {

                override fun onBusinessObjectUpdated(businessObject: ArticleItem, forceUpdate: Boolean) {
                    super.onBusinessObjectUpdated(businessObject, forceUpdate)

                    val topArticleTitle = itemView.findViewById<TextView>(com.evdarix.standalone.app.giepresse.R.id.topArticleTitle)
                    topArticleTitle.text = businessObject.title

                    // Without a thumbnail, the generic image resource is set directly. A recycled
                    // view that showed a downloaded image is therefore reset and keeps no stale
                    // picture.
                    if (businessObject.thumbnail != null) {
                        ImageDownloader.setImage(
                            itemView.findViewById<SimpleRoundedImageView>(com.evdarix.standalone.app.giepresse.R.id.imageView),
                            businessObject.thumbnail,
                            EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true, null, false),
                            (context as Smartable<*>).handler,
                            EpresseApplication.ENEIDE_CACHE_IMAGE_INSTRUCTIONS
                        )
                    } else {
                        itemView.findViewById<SimpleRoundedImageView>(com.evdarix.standalone.app.giepresse.R.id.imageView).setImageResource(R.drawable.image_generique)
                    }

                    // Login is checked at tap time. A logged-out user gets the login dialog, and
                    // no article is opened.
                    itemView.setOnClickListener {
                        val userDatabase = GlobalContext.get().get<UserDatabase>()
                        if (!userDatabase.isUserLoggedIn()) {
                            AuthenticationActivity.displayLoginDialog(context, R.string.buy_title_when_not_logged, true)
                        } else {
                            // Builds the path article/{id}/{number}/{puc} on the host resolved
                            // through Hosts.url. appendPath encodes each segment. Example: id abc,
                            // number 3 and puc 12 give a path ending in /article/abc/3/12.
                            val builder = Uri.parse(Hosts.url("https://article.elvavia.com")).buildUpon()
                            builder.appendPath("article")
                                .appendPath(businessObject.id)
                                .appendPath(businessObject.number.toString())
                                .appendPath(currentDisplayedIssue.puc.toString())
                            // The extras carry the publication name, title and lead for the detail
                            // screen, together with the built URL under urlToOpen.
                            val intent = Intent(context, DetailArticlyActivity::class.java)
                            intent.putExtra("mediaTitle", businessObject.publicationName)
                            intent.putExtra("articleTitle", businessObject.title)
                            intent.putExtra("articleLead", businessObject.extract)
                            intent.putExtra("isFromKiosk", true)
                            intent.putExtra("urlToOpen", builder.build().toString())
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }

        class TopArticleButtonWrapper(businessObject: Any) :
            SmartRecyclerViewWrapper<Any>(
                businessObject, WrapperType.TopArticleButtonWrapper.ordinal,
                R.layout.top_article_button_layout
            ) {

            override fun extractNewViewAttributes(context: Context?, view: View, o: Any?): Any =
                TopArticleButtonAttributes(view)

            class TopArticleButtonAttributes(view: View) :
                SmartRecyclerAttributes<Any>(view) {

                // Binds the single button that ends the top-article list.
                override fun onBusinessObjectUpdated(businessObject: Any, forceUpdate: Boolean) {
                    super.onBusinessObjectUpdated(businessObject, forceUpdate)

                    val topArticleButton = itemView.findViewById<ImageButton>(com.evdarix.standalone.app.giepresse.R.id.topArticleButton)
                    // The listener is set again on each bind, replacing the previous one. A tap
                    // broadcasts openArticlyAction.
                    topArticleButton.setOnClickListener {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openArticlyAction"))
                    }
                }
            }
        }
    }

    class TitleHeaderWrapper(businessObject: TitleHeaderInfo) : SmartRecyclerViewWrapper<TitleHeaderInfo>(
        businessObject, WrapperType.TitleHeaderWrapper.ordinal,
        R.layout.title_header_layout
    ) {
        override fun extractNewViewAttributes(context: Context, view: View, titleHeaderInfo: TitleHeaderInfo): Any {
            return TitleHeaderAttributes(view)
        }
    }

    /**
     * Binds the issue header: cover, title, date and number, favourite tint, edition menu, preview
     * button, and a loader overlay that follows the issue's download. One onClick handles all
     * tappable views by id. isDownloaded becomes true only at EXTRACTED, and from then on a cover
     * tap opens the reader instead of the preview or the zoom.
     */
    class TitleHeaderAttributes(view: View) : DownloadAttributes<TitleHeaderInfo>(view), View.OnClickListener {

        val titleCover: SmartAppCompatImageView? = view.findViewById(R.id.titleCover)
        val titleCoverLayer: View? = view.findViewById(R.id.titleCoverLayer)
        private val cardView: View? = view.findViewById(R.id.cardView)
        private val issueTitle: TextView? = view.findViewById(R.id.issueTitle)
        private val favoriteButton: ImageView? = view.findViewById(R.id.favoriteButton)
        private val issueDateAndNumber: TextView? = view.findViewById(R.id.issueDateAndNumber)
        val loader: LottieAnimationView? = view.findViewById(R.id.loader)
        val progressLabel: TextView? = view.findViewById(R.id.progressLabel)
        private val preview: View? = view.findViewById(R.id.preview)
        private val previewTextView: TextView? = view.findViewById(R.id.txt_preview)
        val loaderLayout: View? = view.findViewById(R.id.loaderLayout)
        private val editionChoiceTitleView: TextView? = view.findViewById(R.id.editionChoiceTitle)
        /**
         * Detached copy read on each bind. onClick uses it to get the docIdentifier for the
         * reader.
         */
        var issueDownload: DownloadInformation? = null
        var isDownloaded: Boolean = false
        /**
         * Identity hash of the last cover URL object loaded. It is -1 before the first load.
         */
        private var titleCoverObjectIdentifier = -1
        private var isFavorite: Boolean = false
        /**
         * Stays -1 until setEditionChoiceView finds a version. While it is -1, favourite taps are
         * ignored and the tint is left unchanged.
         */
        private var publicationId: Int = -1
        private var editionMenu: PopupMenu? = null

        /**
         * The holder itself is the click listener for the cover, favourite, edition chooser and
         * preview views. The loader is shrunk and set to loop, so playAnimation keeps it spinning
         * until updateLoaderLayout hides it.
         */
        init {
            titleCover?.setOnClickListener(this)
            favoriteButton?.setOnClickListener(this)
            editionChoiceTitleView?.setOnClickListener(this)

            loader?.scale = 0.1f
            loader?.loop(true)

            preview?.setOnClickListener(this)
        }

        override fun getIssue(businessObject: TitleHeaderInfo): Publications.Issue {
            return businessObject.currentIssue
        }

        /**
         * Waiting and in-progress states hide the preview and show the looping loader. Waiting
         * also clears the progress text. Downloaded shows the loader without restarting it.
         * Extraction marks the issue as downloaded, and both extraction and error return to the
         * resting layout through updateLoaderLayout.
         */
        override fun createDownloadObserver(docIdentifier: String?): DownloadObserver {
            return object : DownloadObserver(docIdentifier) {
                override fun onWait(downloadInformation: DownloadInformation?) {
                    hidePreview()
                    loaderLayout?.visibility = View.VISIBLE
                    progressLabel?.text = ""
                    loader?.playAnimation()
                }

                override fun onDownloadUpdate(downloadInformation: DownloadInformation?) {
                    hidePreview()
                    loaderLayout?.visibility = View.VISIBLE
                    loader?.playAnimation()
                }

                override fun onDownloadDone(downloadInformation: DownloadInformation?) {
                    hidePreview()
                    loaderLayout?.visibility = View.VISIBLE
                }

                override fun onExtractionDone(downloadInformation: DownloadInformation?) {
                    isDownloaded = true
                    updateLoaderLayout()
                }

                override fun onError(downloadInformation: DownloadInformation?) {
                    updateLoaderLayout()
                }
            }
        }

        override fun onBusinessObjectUpdated(businessObject: TitleHeaderInfo, forceUpdate: Boolean) {
            super.onBusinessObjectUpdated(businessObject, forceUpdate)

            // The cover is only reloaded when its URL instance changes
            if (titleCoverObjectIdentifier != System.identityHashCode(businessObject.currentIssue.coverUrl())) {
                ImageDownloader.setImage(
                    titleCover,
                    businessObject.currentIssue.coverUrl(),
                    EpresseApplication.DisableRequestLayoutImageSpecs(
                        R.drawable.loading_placeholder,
                        true,
                        cardView,
                        false
                    ), (context as Smartable<*>).handler,
                    EpresseApplication.ENEIDE_CACHE_IMAGE_INSTRUCTIONS
                )
                // Stores the identity of the URL object just loaded. A different String object
                // holding the same URL still triggers a reload.
                titleCoverObjectIdentifier = System.identityHashCode(businessObject.currentIssue.coverUrl())
            }

            // The title comes from the current version entry. Null titleVersions leaves the text
            // null.
            issueTitle?.text = businessObject.titleVersions?.get(businessObject.indexOfCurrentVersion)?.publicationTitle
            // When issueTitle differs from the number as text, issueTitle is shown as it is.
            // Otherwise the date and number are formatted together. Example: number 123 with
            // issueTitle "123" gives the formatted date with 123. issueTitle "Special" shows
            // "Special".
            issueDateAndNumber?.text = if (businessObject.currentIssue.number.toString() != businessObject.currentIssue.issueTitle) {
                businessObject.currentIssue.issueTitle
            } else {
                itemView.context.getString(
                    R.string.title_issue_date_and_number,
                    businessObject.currentIssue.issueDateTime().formatForDisplay(),
                    businessObject.currentIssue.number.toString()
                )
            }

            // Must run before setFavouriteStatus, because it sets publicationId. Passing that same
            // publicationId as the id makes the tint check pass whenever a version was found.
            setEditionChoiceView(businessObject)

            setFavouriteStatus(businessObject.isInFavourite, publicationId)

            val userDatabase = GlobalContext.get().get<UserDatabase>()
            val db = Realm.getDefaultInstance()
            // copyFromRealm detaches the record, so it stays readable after db.close().
            // isDownloaded is reset and set again only by the EXTRACTED path below.
            issueDownload = db.getDownload(businessObject.currentIssue.docDownloadId())?.let { db.copyFromRealm(it) }
            isDownloaded = false
            // Logged out: a free issue hides the preview, and a paid issue shows it only when
            // isPreviewButtonActivated is set. The loader is hidden in both cases.
            if (!userDatabase.isUserLoggedIn()) {
                if (businessObject.currentIssue.isFree) {
                    loaderLayout?.visibility = View.INVISIBLE
                    hidePreview()
                } else {
                    loaderLayout?.visibility = View.INVISIBLE
                    preview?.visibility = if (businessObject.isPreviewButtonActivated) View.VISIBLE else View.GONE
                    previewTextView?.visibility = if (businessObject.isPreviewButtonActivated) View.VISIBLE else View.GONE
                }
            } else {
                // The user can read through a subscription, a right or a free issue. The preview
                // is hidden, and the download status drives the loader.
                if (businessObject.isSubscribedToIssue || businessObject.currentIssue.hasRight() || businessObject.currentIssue.isFree) {
                    hidePreview()
                    // No record, or a failed download, leaves the loader hidden. The cover then
                    // behaves as for an issue that is not downloaded.
                    if (issueDownload == null || issueDownload?.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR) {
                        loaderLayout?.visibility = View.INVISIBLE
                        updateLoaderLayout()
                    } else {
                        // Here a record exists for the same docDownloadId that mustHaveObserver
                        // checked, so DownloadAttributes has already created downloadObserver.
                        // Other statuses do nothing.
                        when (issueDownload?.getDownloadStatus()) {
                            DownloadInformation.DownloadStatus.WAITING -> downloadObserver?.onWait(issueDownload)
                            DownloadInformation.DownloadStatus.EXTRACTED -> {
                                isDownloaded = true
                                updateLoaderLayout()
                            }
                            DownloadInformation.DownloadStatus.DOWNLOADED -> downloadObserver?.onDownloadDone(issueDownload)
                            DownloadInformation.DownloadStatus.DOWNLOADING -> downloadObserver?.onDownloadUpdate(issueDownload)
                            DownloadInformation.DownloadStatus.PREPARING_DOWNLOAD -> downloadObserver?.onDownloadUpdate(issueDownload)
                            else -> {}
                        }
                    }
                } else {
                    // Logged in without access: the preview is shown according to
                    // isPreviewButtonActivated, as for a logged-out user.
                    loaderLayout?.visibility = View.INVISIBLE
                    preview?.visibility = if (businessObject.isPreviewButtonActivated) View.VISIBLE else View.GONE
                    previewTextView?.visibility = if (businessObject.isPreviewButtonActivated) View.VISIBLE else View.GONE
                }
            }
            db.close()
        }

        /**
         * With two or more versions, a new popup menu with one item per edition is built on each
         * bind. Picking an item shows its edition and broadcasts changeVersion with its
         * publicationId. With one version, the chooser is hidden. With none, publicationId keeps
         * its earlier value.
         */
        fun setEditionChoiceView(info: TitleHeaderInfo) {
            info.titleVersions?.let {
                if (it.size > 1) {
                    editionChoiceTitleView?.let { choiceView ->
                        editionMenu = PopupMenu(itemView.context, choiceView)
                        // All items share id 0. Each item carries its own click listener, so the
                        // id is never used to tell them apart.
                        info.titleVersions?.forEach { titleVersion ->
                            editionMenu?.menu?.add(0, 0, 0, titleVersion.publicationEdition)
                                ?.setOnMenuItemClickListener {
                                    choiceView.text = titleVersion.publicationEdition
                                    val intentDownload = Intent("changeVersion").putExtra("titleIdentifier", titleVersion.publicationId)
                                    LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(intentDownload.addCategory(intentFilterCategory))
                                    return@setOnMenuItemClickListener true
                                }
                        }
                    }
                    val publication: Publications.PublicationItem = it[info.indexOfCurrentVersion]
                    publicationId = publication.publicationId
                    if (info.indexOfCurrentVersion < it.size && info.indexOfCurrentVersion >= 0) {
                        editionChoiceTitleView?.text = publication.publicationEdition
                    }
                } else {
                    editionChoiceTitleView?.visibility = View.GONE
                    if (it.isNotEmpty()) {
                        publicationId = it[info.indexOfCurrentVersion].publicationId
                    }
                }
            }
        }

        /**
         * Always stores the flag, which the favourite tap inverts. The drawable is only retinted
         * when id matches a known publicationId: watermelon for true, black_favorite for false.
         * DrawableCompat.setTint changes the drawable instance in place.
         */
        fun setFavouriteStatus(bool: Boolean, id: Int) {
            this.isFavorite = bool
            if (publicationId != -1 && id == publicationId) {
                when (bool) {
                    true -> favoriteButton?.let { DrawableCompat.setTint(it.drawable, ContextCompat.getColor(context, R.color.watermelon)) }
                    false -> favoriteButton?.let { DrawableCompat.setTint(it.drawable, ContextCompat.getColor(context, R.color.black_favorite)) }
                }
            }
        }

        /**
         * Dispatches on the clicked view's id. A view that was not found yields a null branch
         * value, which never equals an Int id.
         */
        override fun onClick(view: View) {
            // Copied into a local val, so the null check below smart-casts it for docIdentifier.
            val currentIssueDownload = issueDownload
            when (view.id) {
                preview?.id -> {
                    sendIntent(view, Intent("displayPreview"))
                }
                titleCover?.id -> {
                    // A cover tap before extraction shows the preview when the preview button is
                    // visible, and otherwise asks for the cover zoom.
                    if (null == currentIssueDownload || !isDownloaded) {
                        if (preview?.visibility == View.VISIBLE) {
                            sendIntent(view, Intent("displayPreview"))
                        } else {
                            sendIntent(view, Intent("zoomCover"))
                        }
                    } else {
                        context.startActivity(PreReaderActivity.getOpenIntent(context, currentIssueDownload.docIdentifier))
                    }
                }
                favoriteButton?.id -> {
                    // Sends the inverse of the stored flag, so receivers get the desired new state
                    // and not a toggle command.
                    if (publicationId != -1) sendIntent(view, Intent("changeFavouriteStatus").putExtra("shouldBeFavourite", !isFavorite))
                }
                editionChoiceTitleView?.id -> {
                    editionMenu?.show()
                }
            }
        }

        /**
         * Adds intentFilterCategory to every header broadcast before sending it locally.
         */
        fun sendIntent(view: View, intent: Intent) {
            LocalBroadcastManager.getInstance(view.context).sendBroadcast(intent.addCategory(intentFilterCategory))
        }

        /**
         * True only when a download record exists for the issue's docDownloadId.
         */
        override fun mustHaveObserver(businessObject: Publications.Issue): Boolean {
            val db = Realm.getDefaultInstance()
            val dlResult = db.getDownload(businessObject.docDownloadId())
            db.close()
            return dlResult != null
        }

        /**
         * Resting state: no preview, empty progress text, hidden loader.
         */
        fun updateLoaderLayout() {
            hidePreview()
            progressLabel?.text = ""
            loaderLayout?.visibility = View.INVISIBLE
            loader?.clearAnimation()
        }

        /**
         * Forwards a record's status to downloadObserver and creates the observer first if needed.
         * A null record or a false anchor changes nothing.
         */
        fun setDownloadStatusVisualFeedback(downloadInformation: DownloadInformation?, anchor: Boolean) {
            if (anchor) {
                if (downloadInformation != null) {
                    if (downloadObserver == null) {
                        downloadObserver = createDownloadObserver(downloadInformation.docIdentifier)
                    }
                    when (downloadInformation.getDownloadStatus()) {
                        DownloadInformation.DownloadStatus.ERROR -> downloadObserver?.onError(downloadInformation)
                        DownloadInformation.DownloadStatus.DOWNLOADING -> downloadObserver?.onDownloadUpdate(downloadInformation)
                        DownloadInformation.DownloadStatus.PREPARING_DOWNLOAD -> downloadObserver?.onDownloadUpdate(downloadInformation)
                        DownloadInformation.DownloadStatus.DOWNLOADED -> downloadObserver?.onDownloadDone(downloadInformation)
                        DownloadInformation.DownloadStatus.WAITING -> downloadObserver?.onWait(downloadInformation)
                        DownloadInformation.DownloadStatus.EXTRACTED -> downloadObserver?.onExtractionDone(downloadInformation)
                    }
                }
            }
        }

        /**
         * Hides both the preview button and its label.
         */
        fun hidePreview() {
            preview?.visibility = View.GONE
            previewTextView?.visibility = View.GONE
        }
    }

    class TitleOfferWrapper(businessObject: PurchaseMethod) :
        SmartRecyclerViewWrapper<PurchaseMethod>(
            businessObject, WrapperType.TitleOfferWrapper.ordinal,
            R.layout.title_offer_layout
        ) {

        /**
         * Returns a constant from the enum name, so the offer panel keeps one id whatever
         * PurchaseMethod it shows.
         */
        override fun getId(businessObject: PurchaseMethod?): Long {
            return WrapperType.TitleOfferWrapper.name.hashCode().toLong()
        }

        override fun extractNewViewAttributes(context: Context, view: View, purchaseMethod: PurchaseMethod): Any {
            return TitleOfferAttributes(view)
        }

        /**
         * Shows how the issue can be bought: with subscription credit when a subscription applies,
         * otherwise at the store price, plus offer cards built from the offers list. Tapping
         * either purchase layout broadcasts launchPurchase. Offer cards broadcast purchaseOffer,
         * or subscribeUlyssesOffer, carrying the Offer.
         */
        class TitleOfferAttributes(view: View) :
            SmartRecyclerAttributes<PurchaseMethod>(view), View.OnClickListener {

            private val buyingIssueLayout: View? = view.findViewById(R.id.buyingIssueLayout)
            private val buyingIssueWithCreditLayout: View? = view.findViewById(R.id.buyingIssueWithCreditLayout)
            private val buyingIssueWithCreditText: TextView? = view.findViewById(R.id.buyingIssueWithCreditText)
            private val buyingIssueWithCreditSubText: TextView? = view.findViewById(R.id.buyingIssueWithCreditSubText)
            private val buttonBuyIssue: TextView? = view.findViewById(R.id.buttonBuyIssue)
            private val buttonIssueWithCredit: TextView? = view.findViewById(R.id.buttonIssueWithCredit)
            private val penelopeOfferLayout: View? = view.findViewById(R.id.penelopeOfferLayout)
            private val subscribePenelopeButton: TextView? = view.findViewById(R.id.subscribePenelopeButton)
            private val buyingPenelopeText: TextView? = view.findViewById(R.id.buyingPenelopeText)
            private val infoPenelopeButton: View? = view.findViewById(R.id.infoPenelopeButton)
            private val ulyssesOfferLayout: View? = view.findViewById(R.id.ulyssesOfferLayout)
            private val subscribeUlyssesButton: View? = view.findViewById(R.id.subscribeUlyssesButton)
            private val subscribeUlyssesButtonTitle: TextView? = view.findViewById(R.id.subscribeUlyssesButtonTitle)
            private val subscribeUlyssesButtonSubtitle: TextView? = view.findViewById(R.id.subscribeUlyssesButtonSubtitle)
            private val buyingUlyssesText: TextView? = view.findViewById(R.id.buyingUlyssesText)
            private val buyingUlyssesSubText: TextView? = view.findViewById(R.id.buyingUlyssesSubText)

            private val offerLayout: View? = view.findViewById(R.id.offerLayout)
            private val bestOffer: View? = view.findViewById(R.id.bestOffer)
            private val sixMonthsSub: View? = view.findViewById(R.id.sixMonthsSub)
            private val bouquetBuy: View? = view.findViewById(R.id.bouquetBuy)
            private val orangeLayout: View? = view.findViewById(R.id.orangeSub)

            private val bestOfferTitle: TextView? = view.findViewById(R.id.bestOfferTitle)
            private val bestOfferSummary: TextView? = view.findViewById(R.id.bestOfferSummary)
            private val sixMonthsTitle: TextView? = view.findViewById(R.id.sixMonthsTitle)
            private val sixMonthsSummary: TextView? = view.findViewById(R.id.sixMonthSummary)
            private val bouquetTitle: TextView? = view.findViewById(R.id.bouquetBuyTitle)
            private val bouquetSummary: TextView? = view.findViewById(R.id.bouquetBuySummary)
            private val orangeTitle: TextView? = view.findViewById(R.id.orangeBuyTitle)
            private val orangeSummary: TextView? = view.findViewById(R.id.orangeBuySummary)
            private val bouquetButton: TextView? = view.findViewById(R.id.bouquetBuyButton)
            private val sixMonthsButton: TextView? = view.findViewById(R.id.sixMonthsButton)
            private val bestOfferButton: TextView? = view.findViewById(R.id.bestOfferButton)
            private val orangeButton: TextView? = view.findViewById(R.id.orangeButton)

            /**
             * The four offer cards start hidden. Only setOfferTextAndPrice makes them visible.
             */
            init {
                bestOffer?.visibility = View.GONE
                sixMonthsSub?.visibility = View.GONE
                bouquetBuy?.visibility = View.GONE
                orangeLayout?.visibility = View.GONE
                buyingIssueLayout?.setOnClickListener(this)
                buyingIssueWithCreditLayout?.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                if (view == buyingIssueLayout || view == buyingIssueWithCreditLayout) {
                    LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(Intent("launchPurchase").addCategory(intentFilterCategory))
                }
            }

            /**
             * Offer cards are filled first, then the single-issue purchase area.
             */
            override fun onBusinessObjectUpdated(businessObject: PurchaseMethod, forceUpdate: Boolean) {
                super.onBusinessObjectUpdated(businessObject, forceUpdate)
                setOfferTextAndPrice(businessObject.offers)
                // When the issue returns a subscription from the user's list, the credit layout
                // replaces the store button.
                businessObject.issue.getSubscriptionForPurchase(businessObject.subscriptions)?.let { subscription ->
                    val offerType = subscription.offer?.offerType ?: OfferType.UNKNOWN
                    buyingIssueLayout?.visibility = View.GONE
                    buyingIssueWithCreditLayout?.visibility = View.VISIBLE
                    buyingIssueWithCreditText?.setText(R.string.read_this_issue)
                    // CREDIT subscriptions show the remaining credits and charge the issue's
                    // creditCost. Any other type shows a cost of 1. Example: CREDIT with 5
                    // remaining and creditCost 2 shows a subtext for 5 and a button for 2 credits.
                    val remoteCreditCost = if (offerType == OfferType.CREDIT) {
                        buyingIssueWithCreditSubText?.text =
                            itemView.resources.getQuantityString(
                                R.plurals.remaining_credit_number,
                                subscription.remaining, subscription.remaining
                            )
                        buyingIssueWithCreditSubText?.visibility = View.VISIBLE
                        businessObject.issue.creditCost
                    } else {
                        buyingIssueWithCreditSubText?.visibility = View.GONE
                        1
                    }
                    buttonIssueWithCredit?.text = itemView.resources.getQuantityString(R.plurals.number_of_credits_needed, remoteCreditCost, remoteCreditCost)
                } ?: run {
                    // No subscription: the store price is shown if known. Otherwise the dummy
                    // price text is set, but the layout is hidden, so it never appears.
                    buyingIssueWithCreditLayout?.visibility = View.GONE
                    buyingIssueWithCreditSubText?.visibility = View.GONE
                    buttonBuyIssue?.text = businessObject.skuPrice ?: run { itemView.resources.getString(R.string.title_buying_unit_dummy_price) }
                    buyingIssueLayout?.visibility = if (businessObject.skuPrice == null) View.GONE else View.VISIBLE
                }
            }

            /**
             * Walks the offers in order. Offers without name, url, supplement or buyUrl are
             * skipped. A slug of "other" feeds the best-offer, six-months and credit cards. Other
             * slugs with type AboMB feed the penelope or ulysse card. The flags change during the
             * walk, so whichever of penelope and ulysse comes first wins, and only the first
             * credit offer is used.
             */
            fun setOfferTextAndPrice(offers: List<Offer>?) {
                offers?.let { listOfOffer ->
                    listOfOffer.takeIf { it.isNotEmpty() }?.let {
                        var hasBestOrSixMonthsOffer = false
                        var hasUlyssesOffer = false
                        var hasPenelopeOffer = false
                        var hasCreditOffer = false
                        it.forEach { offer ->
                            if (offer.name == null ||
                                offer.url == null ||
                                offer.supplement == null ||
                                offer.supplement.buyUrl == null
                            ) return@forEach

                            // The hasUlyssesOffer test only affects offers after a ulysse card. An
                            // "other" offer met after it falls to the AboMB check, where neither
                            // slug matches it.
                            if ("other" == offer.slug && !hasUlyssesOffer) {
                                // AboDD flagged as best offer fills the best-offer card with the
                                // promotional price.
                                if (offer.supplement.getOfferType() == Offer.OfferAdditionnalInfo.OfferType.AboDD &&
                                    offer.supplement.isBestOffer
                                ) {
                                    bestOffer?.visibility = View.VISIBLE
                                    bestOfferTitle?.text = offer.supplement.title
                                    bestOfferSummary?.text = offer.supplement.subtitle
                                    bestOfferButton?.text = formatProperPrice(offer.supplement.iterations.promotionnalPriceInCents)
                                    bestOffer?.setOnClickListener(getOfferClickListener(offer))
                                    hasBestOrSixMonthsOffer = true
                                }

                                // Any other AboDD offer fills the six-months card. A later offer
                                // of the same kind overwrites its text and listener.
                                if (offer.supplement.getOfferType() == Offer.OfferAdditionnalInfo.OfferType.AboDD &&
                                    !offer.supplement.isBestOffer
                                ) {
                                    sixMonthsSub?.visibility = View.VISIBLE
                                    sixMonthsTitle?.text = offer.supplement.title
                                    sixMonthsSummary?.text = offer.supplement.subtitle
                                    sixMonthsButton?.text = formatProperPrice(offer.supplement.iterations.promotionnalPriceInCents)
                                    sixMonthsSub?.setOnClickListener(getOfferClickListener(offer))
                                    hasBestOrSixMonthsOffer = true
                                }

                                // Only the first credit offer is used, and none once a penelope
                                // card is shown. The orange layout and the bouquet card exclude
                                // each other.
                                if (offer.supplement.getOfferType() == Offer.OfferAdditionnalInfo.OfferType.CreditOffer &&
                                    !hasCreditOffer && !hasPenelopeOffer
                                ) {
                                    if (offer.supplement.orange != null &&
                                        offer.supplement.orange.compatibleOffer != null
                                    ) {
                                        orangeLayout?.visibility = View.VISIBLE
                                        orangeTitle?.text = offer.supplement.title
                                        // The subtitle is shown as HTML only when legal text is
                                        // present. Otherwise the summary is cleared and hidden.
                                        orangeSummary?.text = if (offer.supplement.legal != null) {
                                            Html.fromHtml(offer.supplement.subtitle)
                                        } else {
                                            null
                                        }
                                        orangeSummary?.visibility = if (offer.supplement.legal != null) View.VISIBLE else View.GONE
                                        // Credit offers use the regular priceInCents, while AboDD
                                        // offers above use the promotional price.
                                        orangeButton?.text = formatProperPrice(offer.supplement.iterations.priceInCents)
                                        orangeButton?.setOnClickListener(getOfferClickListener(offer))
                                        bouquetBuy?.visibility = View.GONE
                                    } else {
                                        bouquetBuy?.visibility = View.VISIBLE
                                        bouquetTitle?.text = offer.supplement.title
                                        bouquetSummary?.text = offer.supplement.subtitle
                                        bouquetButton?.text = formatProperPrice(offer.supplement.iterations.priceInCents)
                                        bouquetBuy?.setOnClickListener(getOfferClickListener(offer))
                                        orangeLayout?.visibility = View.GONE
                                    }
                                    hasCreditOffer = true
                                }
                            } else if (offer.supplement.getOfferType() == Offer.OfferAdditionnalInfo.OfferType.AboMB) {
                                val userDatabase = GlobalContext.get().get<UserDatabase>()
                                // The penelope card is shown only before any ulysse card and only
                                // to non-premium users. It also hides the bouquet and orange cards
                                // filled so far.
                                if ("penelope" == offer.slug &&
                                    !hasUlyssesOffer && !userDatabase.userType.isPremiumUser()
                                ) {
                                    bouquetBuy?.visibility = View.GONE
                                    orangeLayout?.visibility = View.GONE
                                    setTextFromHtml(buyingPenelopeText, offer.supplement.title)
                                    infoPenelopeButton?.visibility = View.VISIBLE
                                    infoPenelopeButton?.setOnClickListener {
                                        LocalBroadcastManager.getInstance(it.context).sendBroadcast(
                                            Intent("openPenelopeInfoPopup")
                                                .putExtra("popupTitle", offer.name)
                                                .putExtra("popupContent", offer.supplement.subtitle)
                                                .addCategory(intentFilterCategory)
                                        )

                                        // The info tap is logged to both analytics senders under
                                        // the same premium_info event name.
                                        EpresseApplication.getEpresseAnalyticsSender().logEvent(it.context, EpresseApplication.AzMEEventName.premium_info.name, null)
                                        EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.AzMEEventName.premium_info.name)
                                    }
                                    // A null or empty buttonText leaves the button's layout text
                                    // unchanged.
                                    if (!offer.supplement.buttonText.isNullOrEmpty()) {
                                        setTextFromHtml(subscribePenelopeButton, offer.supplement.buttonText)
                                    }
                                    penelopeOfferLayout?.setOnClickListener(getOfferClickListener(offer))
                                    penelopeOfferLayout?.visibility = View.VISIBLE
                                    hasPenelopeOffer = true
                                } else if ("ulysse" == offer.slug &&
                                    !hasPenelopeOffer && userDatabase.userType != UserType.ULYSSES
                                ) {
                                    // The ulysse card is shown only before any penelope card and
                                    // only when the user type is not ULYSSES. It broadcasts
                                    // subscribeUlyssesOffer instead of purchaseOffer.
                                    setTextFromHtml(buyingUlyssesText, offer.supplement.title)
                                    if (!offer.supplement.subtitle.isNullOrEmpty()) {
                                        buyingUlyssesSubText?.visibility = View.VISIBLE
                                        buyingUlyssesSubText?.text = offer.supplement.subtitle
                                    } else {
                                        buyingUlyssesSubText?.visibility = View.GONE
                                    }
                                    offer.supplement.popups.offerButtonsInformations?.let { buttonsInformation ->
                                        setTextFromHtml(subscribeUlyssesButtonTitle, buttonsInformation.buttonText)
                                        setTextFromHtml(subscribeUlyssesButtonSubtitle, buttonsInformation.buttonSubtitle)
                                    }
                                    ulyssesOfferLayout?.setOnClickListener {
                                        LocalBroadcastManager.getInstance(itemView.context)
                                            .sendBroadcast(
                                                Intent("subscribeUlyssesOffer")
                                                    .putExtra("offerToOpen", offer)
                                                    .addCategory(intentFilterCategory)
                                            )
                                    }
                                    ulyssesOfferLayout?.visibility = View.VISIBLE
                                    hasUlyssesOffer = true
                                }
                            }
                        }
                        // The offer block shows when a credit, best or six-months card was filled
                        // and no ulysse card was. Example: one AboDD best offer gives VISIBLE. The
                        // same list followed by a ulysse offer gives GONE.
                        offerLayout?.visibility = if ((hasCreditOffer || hasBestOrSixMonthsOffer) && !hasUlyssesOffer) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    // An empty list skips the walk through takeIf and hides the block here.
                    if (listOfOffer.isEmpty()) {
                        offerLayout?.visibility = View.GONE
                    }
                } ?: run {
                    // Null offers, as the premium factory passes, also hide the block.
                    offerLayout?.visibility = View.GONE
                }
            }

            /**
             * Each card gets its own listener that broadcasts purchaseOffer with that Offer under
             * offerToOpen.
             */
            fun getOfferClickListener(offer: Offer): View.OnClickListener {
                return View.OnClickListener {
                    LocalBroadcastManager.getInstance(itemView.context)
                        .sendBroadcast(
                            Intent("purchaseOffer")
                                .putExtra("offerToOpen", offer)
                                .addCategory(intentFilterCategory)
                        )
                }
            }

            /**
             * DecimalFormat "0.00" uses the default locale. Example: 1299 cents becomes 12.99, or
             * 12,99 where the decimal separator is a comma, followed by the euro_symbol string.
             */
            fun formatProperPrice(cents: Int): String {
                val df = DecimalFormat("0.00")
                return "${df.format(cents.toFloat() / 100)}${itemView.resources.getString(R.string.euro_symbol)}"
            }
        }
    }

    class TitlePremiumOfferWrapper(businessObject: PurchaseMethod) :
        SmartRecyclerViewWrapper<PurchaseMethod>(
            businessObject, WrapperType.TitlePremiumOfferWrapper.ordinal,
            R.layout.title_premium_offer_layout
        ) {

        /**
         * Returns a constant from the enum name, so the premium panel keeps one id whatever
         * PurchaseMethod it shows.
         */
        override fun getId(businessObject: PurchaseMethod?): Long {
            return WrapperType.TitlePremiumOfferWrapper.name.hashCode().toLong()
        }

        override fun extractNewViewAttributes(context: Context, view: View, purchaseMethod: PurchaseMethod): Any {
            return TitlePremiumOfferAttributes(view)
        }

        /**
         * Shows whether the issue can be unlocked with premium credit. A tap on the buy button
         * broadcasts launchPremiumPurchase.
         */
        class TitlePremiumOfferAttributes(view: View) : SmartRecyclerAttributes<PurchaseMethod>(view), View.OnClickListener {

            private val buyWithPremiumCredit: TextView? = view.findViewById(R.id.buyWithPremiumCredit)
            private val noRemainingPremiumCreditText: TextView? = view.findViewById(R.id.noRemainingPremiumCreditText)
            private val premiumUnlockStatusLabel: TextView? = view.findViewById(R.id.premiumUnlockStatusLabel)
            /**
             * Read once when the holder is created, so a later change of user type does not reach
             * this holder. It is declared above the init block, which reads it.
             */
            private val userType = GlobalContext.get().get<UserDatabase>().userType

            override fun onClick(view: View) {
                if (view == buyWithPremiumCredit) {
                    LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(Intent("launchPremiumPurchase").addCategory(intentFilterCategory))
                }
            }

            /**
             * ULYSSES gets a fixed logo. PREMIUM_PARTNER downloads the partner kiosk logo, with
             * ic_penelope as a temporary image. Every other type keeps ic_penelope. The -1 marker
             * stops setImageResource from replacing the downloaded logo.
             */
            init {
                val premiumOfferLogo: ImageView? = view.findViewById(R.id.premiumOfferLogo)
                premiumOfferLogo?.let { premiumLogo ->
                    var redirectionRessource = R.drawable.ic_penelope
                    if (userType == UserType.ULYSSES) {
                        redirectionRessource = R.drawable.ic_logo_orange
                    } else if (userType == UserType.PREMIUM_PARTNER) {
                        BitmapDownloader.getInstance().get(
                            false, false, premiumLogo,
                            PartnerSettings.getKioskLogoUrl(itemView.context),
                            DownloadSpecs.TemporaryImageSpecs(R.drawable.ic_penelope),
                            (context as Smartable<*>).handler,
                            EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS
                        )
                        redirectionRessource = -1
                    }
                    if (redirectionRessource != -1) {
                        premiumLogo.setImageResource(redirectionRessource)
                    }
                }
            }

            override fun onBusinessObjectUpdated(businessObject: PurchaseMethod, forceUpdate: Boolean) {
                super.onBusinessObjectUpdated(businessObject, forceUpdate)

                // Checked in priority order: blacklisted hides the buy button, any subscription
                // with credit above 0 shows it, and otherwise the no-credit text shows. An empty
                // subscription list takes the no-credit branch.
                if (businessObject.isPremiumUsageBlacklisted) {
                    buyWithPremiumCredit?.setOnClickListener(null)
                    buyWithPremiumCredit?.visibility = View.GONE
                } else if (businessObject.subscriptions.any { subscription -> subscription.remaining > 0 }) {
                    buyWithPremiumCredit?.setOnClickListener(this)
                    buyWithPremiumCredit?.visibility = View.VISIBLE
                    noRemainingPremiumCreditText?.visibility = View.GONE
                } else {
                    buyWithPremiumCredit?.setOnClickListener(null)
                    noRemainingPremiumCreditText?.visibility = View.VISIBLE
                    buyWithPremiumCredit?.visibility = View.GONE
                }

                // The label follows a priority: a positive total comes first, even when usage is
                // blacklisted. Example: total 3 and blacklisted shows the included-issues text
                // with 3. A total of 0 or the default -1 falls through to the later cases.
                premiumUnlockStatusLabel?.text = when {
                    businessObject.totalNumberOfUnlockForWhitelabel > 0 -> itemView.context.getString(
                        R.string.x_issues_included,
                        businessObject.totalNumberOfUnlockForWhitelabel
                    )
                    businessObject.isPremiumUsageBlacklisted -> itemView.context.getString(R.string.publication_not_included_in_partner_premium)
                    userType == UserType.ULYSSES -> {
                        PartnerSettings.getPartnerPremiumUsageText(
                            itemView.context.getString(R.string.included_in_ulysses_option)
                        )
                    }
                    else -> {
                        PartnerSettings.getPartnerPremiumUsageText(
                            itemView.context.getString(R.string.included_in_penelope_offer)
                        )
                    }
                }
            }
        }
    }
}
