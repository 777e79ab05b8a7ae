/*
 * Builds an issue's page as a list of section wrappers. onRetrieveBusinessObjectsCustom resolves
 * the issue, calls the web services and fills a fresh wrapper list; displayIssue copies that list
 * into the adapter while holding the same lock. Buttons in the list reach this fragment through
 * broadcasts tagged with its own category, which getBroadcastListener dispatches. Between onStart
 * and onStop, a Realm query of the user's downloads passes each change to the observers that the
 * bound header and add-in tiles register by download id. Store purchases go through the billing
 * client: the issue's SKU price is queried, the purchase flow is launched, and completed purchases
 * are handed to the unlock job.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evdarix.standalone.app.giepresse.ArticleModeTutorialActivity
import com.evdarix.standalone.app.giepresse.AuthenticationActivity
import com.evdarix.standalone.app.giepresse.EneideCoverViewerActivity
import com.evdarix.standalone.app.giepresse.EneideSummaryActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.PremiumSubscriptionInfoViewerActivity
import com.evdarix.standalone.app.giepresse.UlyssesSubscriptionActivity
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.app.DownloadObserver
import com.evdarix.standalone.app.giepresse.app.PartnerSettings
import com.evdarix.standalone.app.giepresse.app.TokenKind
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.bo.elvavia.ArticleItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.bo.elvavia.UserInfoResponse
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.recycler.AddInsDownloadObserver
import com.evdarix.standalone.app.giepresse.recycler.EneideTitleWrappers
import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import com.evdarix.standalone.app.giepresse.recycler.TitleHeaderDownloadObserver
import com.evdarix.standalone.app.giepresse.recycler.TitleSmartRecyclerAdapter
import com.evdarix.standalone.app.giepresse.service.DownloadService
import com.evdarix.standalone.app.giepresse.service.addNewDownloadToDatabase
import com.evdarix.standalone.app.giepresse.service.createBundleforAzME
import com.evdarix.standalone.app.giepresse.service.createDownloadInformation
import com.evdarix.standalone.app.giepresse.service.getDownload
import com.evdarix.standalone.app.giepresse.service.getUserDownloads
import com.evdarix.standalone.app.giepresse.service.job.EneidePurchaseIssueJob
import com.evdarix.standalone.app.giepresse.ws.ElvaviaSummaryServices
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.LifeCycle
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.app.SmartCommands
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import fr.epresse.android.R
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import org.koin.android.ext.android.get

/**
 * The page of one issue of a title: header (cover, rights, download), offers, add-ins, top
 * articles, previous issues and recommended titles. Reads the arguments "titleIdentifier",
 * "issueId", "isPremiumKiosk", "forceLaunchDownload", "closeAfterPurchase".
 */
@AppPublics.SendLoadingIntentAnnotation
@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.title_fragment)
class EneideTitleFragment : InAppBillingFragment(), TitleSmartRecyclerAdapter.ViewUpdater {

    /**
     * Where the user stands in a purchase started from an offer web page.
     */
    enum class PurchaseFlowState {
        NONE,
        LAUNCH_OFFER
    }

    /**
     * When true, web-service calls may answer from cache. reload() sets it to false for one
     * retrieval, and only a successful retrieval sets it back to true, so a failed pass also makes
     * the next one bypass the cache.
     */
    var fromCache: Boolean = true

    /**
     * -1 means unset for both fields. The retrieval fills the issue from the title when only the
     * title is known, and then overwrites the title with the retrieved publication's id.
     */
    private var titleIdentifier: Int = -1
    private var issueIdentifier: Int = -1
    /**
     * Read from the arguments. It is cleared as soon as the download it asks for starts, so a
     * later redisplay does not start that download again.
     */
    private var forceLaunchDownload: Boolean = false
    private var closeAfterPurchase: Boolean = false

    /**
     * These hold the results of the last successful retrieval. They are assigned only after every
     * call of a pass has succeeded, so a failure keeps the previous page's data.
     */
    private var publication: Publications.PublicationItem? = null
    private var currentIssue: Publications.Issue? = null
    private var userInfo: UserInfoResponse? = null
    /**
     * Store details of the issue's SKU, kept across retrievals. Its price feeds the offer wrapper,
     * and its data feed the purchase flow and the unlock job.
     */
    private var skuDetails: SkuDetails? = null
    /**
     * Guarded by its own monitor: the retrieval replaces its contents, and displayIssue takes a
     * copy.
     */
    private val wrappers = mutableListOf<SmartRecyclerViewWrapper<*>>()
    private var headerInfo: EneideTitleWrappers.TitleHeaderInfo? = null

    private var recyclerView: RecyclerView? = null
    private var titleAdapter: TitleSmartRecyclerAdapter? = null
    /**
     * Unique to this instance, so broadcasts from this page's adapters reach only this fragment's
     * listener and not another instance's.
     */
    private var intentFilterCategory: String = System.identityHashCode(this).toString()

    private var realm: Realm? = null
    private var userDownloads: RealmResults<DownloadInformation>? = null
    /**
     * Keyed by download id (a DownloadInformation's docIdentifier). There is one observer per id,
     * and the latest binding replaces any earlier one.
     */
    private val downloadObservers = mutableMapOf<String, DownloadObserver>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View? = super.onCreateView(inflater, container, savedInstanceState)
        // Missing arguments leave the -1 and false defaults in place.
        arguments?.let {
            titleIdentifier = it.getInt("titleIdentifier", -1)
            issueIdentifier = it.getInt("issueId", -1)
            forceLaunchDownload = it.getBoolean("forceLaunchDownload", false)
            closeAfterPurchase = it.getBoolean("closeAfterPurchase", false)
        }
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back)
        recyclerView = rootView?.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        // The top-level adapter gets this fragment as its view updater, so setAttributes sees the
        // header when it is bound.
        titleAdapter = TitleSmartRecyclerAdapter(activity, true, this)
        titleAdapter?.intentFilterCategory = intentFilterCategory
        recyclerView?.adapter = titleAdapter
        return rootView
    }

    override fun onRetrieveBusinessObjectsCustom() {
        super.onRetrieveBusinessObjectsCustom()
        val userDatabase = get<UserDatabase>()
        val userType = userTypeForWebServiceCalls
        val newWrappers = mutableListOf<SmartRecyclerViewWrapper<*>>()
        try {
            val elvaviaServices = WebServicesWrapper.getElvaviaServicesInstance(userType)
            // A title without an issue opens on its latest issue
            if (issueIdentifier == -1 && titleIdentifier != -1) {
                // If the lookup finds nothing, issueIdentifier stays -1.
                issueIdentifier = elvaviaServices.getPublication(titleIdentifier, fromCache)?.publicationItems?.firstOrNull()?.firstIssueOrNull()?.issueId ?: -1
            }
            // A single exception is built here and thrown when either the publication or its first
            // issue is missing. The identifier appears in braces, as in ID{42}.
            val noData = LifeCycle.BusinessObjectUnavailableException(Exception("Unable to display the issue with ID{$issueIdentifier} because there is no data !"))
            val publication = retrievePublicationWithIssueRights(userDatabase.getUser(), userType, isPremiumKiosk, issueIdentifier, fromCache) ?: throw noData
            val issue = publication.firstIssueOrNull() ?: throw noData
            // The title follows the retrieved publication, so a page opened by issue alone learns
            // its title here.
            titleIdentifier = publication.publicationId

            val isUserLoggedIn = userDatabase.isUserLoggedIn()
            // User info is fetched only for a logged-in user. Otherwise it is null, and the
            // subscription check and purchase methods receive it as null.
            val userInfo = if (isUserLoggedIn) elvaviaServices.getUserInfo() else null
            if (isUserLoggedIn) {
                sendCreditNumberAnalytics(userInfo)
            }
            // False when the user is logged out or the favourites have no entry for this
            // publication.
            val isInFavourite = isUserLoggedIn && WebServicesWrapper.getEpresseServicesInstance().getFavouriteEditions(fromCache)
                ?.getFavouriteIDForID(publication.publicationId) != null
            // Without an edition group, the title's only version is the publication itself.
            val titleVersions = publication.editionGroup?.let { elvaviaServices.getEditionGroup(it.id, fromCache)?.publicationItems } ?: listOf(publication)
            // indexOfCurrentVersion falls back to 0 when the versions do not list this
            // publication, because indexOfFirst returns -1 in that case.
            val headerInfo = EneideTitleWrappers.TitleHeaderInfo(
                currentIssue = issue,
                isInFavourite = isInFavourite,
                isSummaryButtonActivated = issue.hasSummary(),
                isPreviewButtonActivated = issue.hasSummary(),
                isSubscribedToIssue = issue.isCompatibleWithSubscriptions(userInfo?.subscriptions),
                hasArticleFeature = isCompatibleWithPanorama(issue.issueId),
                titleVersions = titleVersions,
                indexOfCurrentVersion = titleVersions.indexOfFirst { it.publicationId == publication.publicationId }.coerceAtLeast(0)
            )
            newWrappers.add(EneideTitleWrappers.TitleHeaderWrapper(headerInfo))

            // A free issue gets only the banner. An issue without a right gets the premium offer
            // (for premium users only) and then the regular offers. An issue the user already has
            // rights to gets neither.
            if (issue.isFree) {
                newWrappers.add(EneideTitleWrappers.FreeIssueBannerWrapper())
            } else if (!issue.hasRight()) {
                if (userDatabase.userType.isPremiumUser()) {
                    val isBlacklisted = PartnerSettings.getBlacklistedPublications(fromCache)?.contains(publication.publicationId) == true
                    newWrappers.add(EneideTitleWrappers.TitlePremiumOfferWrapper(
                        EneideTitleWrappers.PurchaseMethod.createPurchaseMethod(issue, userInfo, -1, -1, isBlacklisted)))
                }
                // A failing offers call is swallowed, and the offer wrapper still appears with an
                // empty offer list.
                val offers = try {
                    WebServicesWrapper.getEpresseServicesInstance().getRecommendedOffers(fromCache, userDatabase.getEpresseId(), issue.issueId.toString())?.offers
                } catch (exception: Exception) {
                    null
                }
                // The price is null until queryIssueSku has answered. Its answer triggers another
                // retrieval, which rebuilds this wrapper with the price.
                newWrappers.add(EneideTitleWrappers.TitleOfferWrapper(
                    EneideTitleWrappers.PurchaseMethod.createPurchaseMethod(issue, offers ?: listOf(), userInfo, skuDetails?.price)))
            }

            getAddonsIssueContainerList(issue, publication).takeIf { it.isNotEmpty() }?.let { addIns ->
                newWrappers.add(EneideTitleWrappers.TitleAddinsListWrapper(addIns.toMutableList(), createListAdapter(true)))
            }
            if (headerInfo.hasArticleFeature) {
                // Failures here are swallowed like the offers; an empty or failed result adds no
                // section.
                val articles: List<ArticleItem>? = try {
                    elvaviaServices.getTopArticles(issue.issueId, fromCache)?.articleItems
                } catch (exception: Exception) {
                    null
                }
                if (!articles.isNullOrEmpty()) {
                    newWrappers.add(EneideTitleWrappers.TopArticleListWrapper(articles, createListAdapter(false), issue))
                }
            }
            // Previous issues are the publication's issues minus the displayed one, fetched again
            // by id. An empty result adds no section.
            elvaviaServices.getPublication(publication.publicationId, fromCache)?.publicationItems?.firstOrNull()?.issuesData
                ?.filter { it.issueId != issue.issueId }?.takeIf { it.isNotEmpty() }?.let { previousIssues ->
                    newWrappers.add(EneideTitleWrappers.PreviousIssueListWrapper(previousIssues.toMutableList(), createListAdapter(false)))
                }
            retrieveRecommendedTitle(publication.publicationId)?.takeIf { it.isNotEmpty() }?.let { recommended ->
                newWrappers.add(EneideTitleWrappers.RecommendedListWrapper(recommended.toMutableList(), createListAdapter(false)))
            }

            // Committed only once every call above has succeeded.
            this.publication = publication
            this.currentIssue = issue
            this.userInfo = userInfo
            this.headerInfo = headerInfo
        } catch (exception: LifeCycle.BusinessObjectUnavailableException) {
            throw exception
        } catch (exception: Exception) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
        synchronized(wrappers) {
            wrappers.clear()
            wrappers.addAll(newWrappers)
        }
        fromCache = true
    }

    override fun onRetrieveBusinessObjectsDone() {
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        displayIssue()
    }

    override fun onSynchronizeDisplayObjects() {
        displayIssue()
    }

    fun displayIssue() {
        // Nothing is shown before the first successful retrieval.
        val issue = currentIssue ?: return
        synchronized(wrappers) {
            // A copy is handed over under the lock, so the adapter never holds the list that the
            // retrieval rewrites.
            titleAdapter?.setWrappers(ArrayList(wrappers))
        }
        titleAdapter?.notifyDataSetChanged()
        toolbar?.title = publication?.publicationTitle
        // The price is queried on every display; queryIssueSku refreshes the page only when a
        // different SKU comes back.
        queryIssueSku(issue)

        val hasReadingRight = issue.hasRight() || issue.isFree
        // The flag is written before the tutorial starts, so the tutorial opens at most once for
        // these preferences.
        if (hasReadingRight && headerInfo?.hasArticleFeature == true && !preferences.getBoolean("articleModeTutorialDisplayed", false)) {
            preferences.edit().putBoolean("articleModeTutorialDisplayed", true).apply()
            startActivity(Intent(activity, ArticleModeTutorialActivity::class.java))
        }
        // Without a reading right the flag stays set, so the purchase-success broadcast can still
        // start the download later.
        if (forceLaunchDownload && hasReadingRight) {
            forceLaunchDownload = false
            startDownload(issue)
        }
    }

    override fun onStart() {
        super.onStart()
        // Opened here and closed in onStop; the download results stay usable only while this Realm
        // is open.
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        userDownloads = getUserDownloads(realm, get<UserDatabase>())
        // Each change passes every download to the observer registered under its id. Downloads
        // with no observer are skipped.
        userDownloads?.addChangeListener(RealmChangeListener { downloads ->
            downloads.forEach { download -> downloadObservers[download.docIdentifier]?.onChange(download) }
        })
    }

    override fun onStop() {
        // The listeners are removed before the Realm they belong to is closed.
        userDownloads?.removeAllChangeListeners()
        userDownloads = null
        realm?.close()
        realm = null
        super.onStop()
    }

    /**
     * Links the bound header to the download of the displayed issue.
     */
    override fun setAttributes(attributes: SmartRecyclerAttributes<*>) {
        if (attributes is EneideTitleWrappers.TitleHeaderAttributes) {
            // Registered under the displayed issue's download id, replacing any earlier observer
            // for that id.
            currentIssue?.docDownloadId()?.let { downloadObservers[it] = TitleHeaderDownloadObserver(it, attributes) }
        }
    }

    /**
     * An adapter for a horizontal list of the page; the add-ins one links each tile to its
     * download.
     */
    fun createListAdapter(withDownloads: Boolean): TitleSmartRecyclerAdapter {
        // lateinit lets the updater lambda refer to the adapter it is being passed to.
        lateinit var adapter: TitleSmartRecyclerAdapter
        adapter = TitleSmartRecyclerAdapter(activity, true, if (!withDownloads) null else TitleSmartRecyclerAdapter.ViewUpdater { attributes ->
            if (attributes is EneideTitleWrappers.TitleAddinsListWrapper.AddInsWrapper.AddInsAttributes) {
                (adapter.businessObjectList.getOrNull(attributes.adapterPosition) as? MyPurchasesWrappers.IssueContainer)?.downloadId?.let {
                    // The tile's adapter position picks its business object. Tiles that are not
                    // IssueContainers, or that have no download id, get no observer.
                    downloadObservers[it] = AddInsDownloadObserver(it, attributes)
                }
            }
        })
        adapter.intentFilterCategory = intentFilterCategory
        return adapter
    }

    fun startDownload(issue: Publications.Issue) {
        // A download record needs the publication, so before the first retrieval this does
        // nothing.
        val publication = publication ?: return
        val realm = Realm.getDefaultInstance()
        val downloadInformation = getDownload(realm, issue.docDownloadId())
        // A new download is added, and a failed one is retried. Any other existing download is
        // left as it is. A separate Realm is opened because the started one may be null.
        if (downloadInformation == null) {
            addNewDownloadToDatabase(realm, createDownloadInformation(issue, publication))
        } else if (downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR) {
            DownloadService.retryDownload(realm, downloadInformation)
        }
        realm.close()
    }

    fun reload() {
        fromCache = false
        refreshBusinessObjectsAndDisplay(true, true)
    }

    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {

            override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                intentFilter.addCategory(intentFilterCategory)
                // These are the actions posted by this page's adapters; they match only when the
                // broadcast carries this instance's category.
                listOf("downloadAddIns", "mustBeLoggedInBeforeDownload", "openRecommendedTitle", "changeIssue", "changeVersion",
                    "displayPreview", "zoomCover", "changeFavouriteStatus", "launchPurchase", "launchPremiumPurchase",
                    "openPenelopeInfoPopup", "subscribeUlyssesOffer", "purchaseOffer", "purchaseIssueJobSuccess").forEach { intentFilter.addAction(it) }
                // Token changes for user identifiers and purchases also arrive here, and they
                // reload the page.
                EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.UserIdentifiers, TokenKind.Purchases)
                return intentFilter
            }

            override fun onReceive(intent: Intent) {
                // Broadcasts that arrive while the activity is gone or finishing are dropped.
                val activity: Activity = activity?.takeIf { !it.isFinishing } ?: return
                // Token broadcasts reload the page bypassing the cache and end the handling there.
                if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.UserIdentifiers, TokenKind.Purchases)) {
                    reload()
                    return
                }
                // Both are null before the first successful retrieval, so the actions that need
                // them do nothing until then.
                val issue = currentIssue
                val publication = publication
                when (intent.action) {
                    "downloadAddIns" -> (intent.getSerializableExtra("AddIns") as? Publications.Issue)?.let { startDownload(it) }
                    "mustBeLoggedInBeforeDownload" -> AuthenticationActivity.displayLoginDialog(activity, R.string.buy_title_when_not_logged, true)
                    "openRecommendedTitle" -> DeepLinkHelper.openTitleScreen(activity, intent.getIntExtra("titleIdentifier", -1), null, isPremiumKiosk)
                    "changeIssue" -> {
                        // A missing extra gives -1, and the retrieval then falls back to the
                        // title's first issue.
                        issueIdentifier = intent.getIntExtra("issueId", -1)
                        refreshBusinessObjectsAndDisplay(true, true)
                    }
                    "changeVersion" -> {
                        titleIdentifier = intent.getIntExtra("titleIdentifier", -1)
                        // Clearing the issue makes the retrieval open the chosen version on its
                        // first issue.
                        issueIdentifier = -1
                        refreshBusinessObjectsAndDisplay(true, true)
                    }
                    "displayPreview" -> issue?.let { displaySummary(activity, it) }
                    "zoomCover" -> issue?.let {
                        // An issue the user may read and has not downloaded yet is downloaded from
                        // its cover; any other cover is shown large
                        if (get<UserDatabase>().isUserLoggedIn() && (it.hasRight() || it.isFree)) {
                            startDownload(it)
                        } else {
                            startActivity(Intent(activity, EneideCoverViewerActivity::class.java).putExtra("coverUrlExtra", it.coverUrl()))
                        }
                    }
                    "changeFavouriteStatus" -> publication?.let { changeFavouriteStatus(activity, it, intent.getBooleanExtra("shouldBeFavourite", true)) }
                    "launchPurchase" -> if (issue != null && publication != null) {
                        // A logged-out user gets the login prompt. An issue covered by the user's
                        // subscriptions is paid with a consumable or credit. Otherwise the store
                        // purchase runs, which does nothing until skuDetails has arrived.
                        if (!get<UserDatabase>().isUserLoggedIn()) {
                            AuthenticationActivity.displayLoginDialog(activity, R.string.buy_title_when_not_logged, true)
                        } else if (issue.isCompatibleWithSubscriptions(userInfo?.subscriptions)) {
                            purchaseWithConsumableOrCredit(publication, issue, createBundleforAzME(issue, publication, null), intentFilterCategory)
                        } else {
                            launchInAppPurchase(activity)
                        }
                    }
                    "launchPremiumPurchase" -> if (issue != null && publication != null) {
                        purchaseWithPremiumConsumable(publication, issue, createBundleforAzME(issue, publication, null), intentFilterCategory)
                    }
                    "openPenelopeInfoPopup" -> startActivity(Intent(activity, PremiumSubscriptionInfoViewerActivity::class.java)
                        .putExtra("popupTitle", intent.getStringExtra("popupTitle"))
                        .putExtra("popupContent", intent.getStringExtra("popupContent")))
                    "subscribeUlyssesOffer" -> startActivity(Intent(activity, UlyssesSubscriptionActivity::class.java)
                        .putExtra(UlyssesSubscriptionActivity.OFFER_EXTRA, intent.getSerializableExtra("offerToOpen")))
                    "purchaseOffer" -> (intent.getSerializableExtra("offerToOpen") as? Offer)?.let { offer ->
                        val user = get<UserDatabase>().getUser()
                        // A user with valid identifiers gets the offer's buy URL, wrapped by
                        // getSASUri with the user's id and opened with ACTION_VIEW. Anyone else is
                        // sent to the modal authentication screen.
                        if (user != null && user.hasValidIdentifiers()) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AbstractWebViewFragment.getSASUri(user.epresseId, offer.supplement.buyUrl))))
                        } else {
                            startActivity(AuthenticationActivity.getModalAuthenticationActivityIntent(activity))
                        }
                    }
                    "purchaseIssueJobSuccess" -> {
                        // The bought issue is downloaded at once when asked by the caller or the settings
                        if (issue != null && intent.getIntExtra("issueId", -1) == issue.issueId
                            && (forceLaunchDownload || SettingsFragment.isAutomaticDownloadEnabledAfterPurchase(preferences))) {
                            forceLaunchDownload = false
                            startDownload(issue)
                        }
                        // Records a new Purchases token and broadcasts it; this is a kind that
                        // this listener's filter also takes.
                        EpresseApplication.getTokenKeeper().rememberTokenAndBroadcast(TokenKind.Purchases)
                        // The activity finishes whether or not a download was started.
                        if (closeAfterPurchase) {
                            activity.finish()
                        }
                    }
                }
            }
        }
    }

    fun displaySummary(activity: Activity, issue: Publications.Issue) {
        SmartCommands.execute(object : SmartCommands.GuardedCommand<Activity>(activity) {
            override fun runGuarded() {
                // fromCache is read when the command runs, so the summary may come from cache.
                val summary = get<ElvaviaSummaryServices>().getSummary(issue.puc, issue.number, fromCache)
                startActivity(Intent(activity, EneideSummaryActivity::class.java).putExtra("issueSummary", summary))
            }
        })
    }

    fun changeFavouriteStatus(activity: Activity, publication: Publications.PublicationItem, shouldBeFavourite: Boolean) {
        if (!get<UserDatabase>().isUserLoggedIn()) {
            AuthenticationActivity.displayLoginDialog(activity, R.string.buy_title_when_not_logged, true)
            return
        }
        SmartCommands.execute(object : SmartCommands.GuardedCommand<Activity>(activity) {
            override fun runGuarded() {
                val services = WebServicesWrapper.getEpresseServicesInstance()
                if (shouldBeFavourite) {
                    services.addVersionToFavourite(publication.publicationId)
                } else {
                    // Removal needs the favourite's own id, read without the cache. If the
                    // publication is not a favourite, nothing is deleted.
                    services.getFavouriteEditions(false)?.getFavouriteIDForID(publication.publicationId)?.let { services.deleteFavorite(it) }
                }
                EpresseApplication.getTokenKeeper().rememberTokenAndBroadcast(TokenKind.Favorites)
                // The header flag is updated on the UI thread. Position 0 is the header, the first
                // wrapper added by the retrieval.
                activity.runOnUiThread {
                    headerInfo?.isInFavourite = shouldBeFavourite
                    titleAdapter?.notifyItemChanged(0)
                }
            }
        })
    }

    /**
     * Asks the store for the price of the issue, shown on its purchase button.
     */
    fun queryIssueSku(issue: Publications.Issue) {
        // An issue without an SKU sends no query.
        val sku = issue.issueSku().takeIf { it.isNotEmpty() } ?: return
        addIabTask { client ->
            val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(BillingClient.SkuType.INAPP).build()
            client.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                val details = skuDetailsList?.firstOrNull { it.sku == sku }
                // The page refreshes only when the SKU differs from the one already held. A second
                // display queries the same SKU again and stops there, which ends the display,
                // query and refresh cycle after one round.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && details != null && skuDetails?.sku != details.sku) {
                    skuDetails = details
                    refreshBusinessObjectsAndDisplay(true, true)
                }
            }
        }
    }

    fun launchInAppPurchase(activity: Activity) {
        // Without store details there is nothing to launch, so the tap does nothing.
        val details = skuDetails ?: return
        addIabTask { client ->
            val billingResult = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                displayIabErrorDialog(billingResult)
            }
        }
    }

    /**
     * A purchase made in the store is sent to the server, which validates it and unlocks the issue.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?, billingClient: BillingClient) {
        // Any non-OK code, a user cancel included, shows the billing error dialog.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            displayIabErrorDialog(billingResult)
            return
        }
        val issue = currentIssue ?: return
        val details = skuDetails
        // Only purchases of the displayed issue's SKU are sent to the server. The price in micros
        // becomes units, so 2490000 micros gives 2.49. Missing details give an empty price, 0.0
        // and an empty currency code.
        list?.filter { it.sku == issue.issueSku() }?.forEach { purchase ->
            unlockIssueWithInApp(EneidePurchaseIssueJob.createBundleForJob(
                issue.issueId,
                issue.inAppOfferForIssue?.offerId ?: -1,
                purchase.sku,
                details?.price ?: "",
                purchase.purchaseToken,
                (details?.priceAmountMicros ?: 0L) / 1_000_000.0,
                details?.priceCurrencyCode ?: ""
            ))
        }
    }
}
