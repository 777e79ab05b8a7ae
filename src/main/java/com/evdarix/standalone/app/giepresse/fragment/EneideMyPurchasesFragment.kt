package com.evdarix.standalone.app.giepresse.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.TransitionManager
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.MainActivity
import com.evdarix.standalone.app.giepresse.app.DownloadInterceptor
import com.evdarix.standalone.app.giepresse.app.EneideRecyclerRealmObserver
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate
import com.evdarix.standalone.app.giepresse.app.ErrorObserver
import com.evdarix.standalone.app.giepresse.app.RecyclerRealmObserver
import com.evdarix.standalone.app.giepresse.app.TokenKind
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import com.evdarix.standalone.app.giepresse.recycler.PurchasesDiffUtilRecyclerAdapter
import com.evdarix.standalone.app.giepresse.service.DownloadService
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection
import com.evdarix.standalone.app.giepresse.service.addNewDownloadToDatabase
import com.evdarix.standalone.app.giepresse.service.createBundleforAzME
import com.evdarix.standalone.app.giepresse.service.createDownloadInformation
import com.evdarix.standalone.app.giepresse.service.getDownload
import com.evdarix.standalone.app.giepresse.service.getDownloadsForPublicationId
import com.evdarix.standalone.app.giepresse.service.getMyPurchasesDownloadsExtractedForFilter
import com.evdarix.standalone.app.giepresse.service.getUserDownloads
import com.evdarix.standalone.app.giepresse.viewmodel.EpresseViewModel
import com.evdarix.standalone.app.giepresse.viewmodel.MyPurchasesViewModel
import com.evdarix.standalone.app.giepresse.widget.MultiSelector
import com.evdarix.standalone.app.giepresse.widget.SingleAlertDialogBuilder
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import fr.epresse.android.R
import io.realm.Realm
import io.realm.RealmResults
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.android.ext.android.inject
import org.koin.java.KoinJavaComponent

@AnalyticsLogger.AnalyticsEnabledLoggerAnnotation
@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.my_purchases_fragment)
open class EneideMyPurchasesFragment : EpresseViewModelFragment(), DownloadInterceptor.DownloadAwareScreen, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever {
    companion object {
        const val DELETE_ISSUE_ACTION = "enableDeleteMode"
    }

    enum class SortType {
        ASCENDING_NAME,
        DESCENDING_NAME,
        PURCHASE_DATE
    }

    enum class FilterType {
        DOWNLOADED,
        NOT_DOWNLOADED,
        ALL,
        NONE;

        companion object
    }

    val viewModel: MyPurchasesViewModel by inject()

    // Broadcast Intent filter category
    private var intentFilterCategory: String? = null
    private var fromCache: AtomicBoolean = AtomicBoolean(true)

    private var noPurchasesLayout: View? = null

    /**
     * In order to exit selection trash mode when click on back button
     */
    var isTrashSelected: Boolean = false
        private set

    private var myPurchaseRealm: Realm? = null

    /**
     * Swipe to refresh layout
     */
    var swipeLayout: SwipeRefreshLayout? = null
        private set

    /**
     * Recycler view for results
     */
    private var recyclerView: RecyclerView? = null

    private var layoutManager: GridLayoutManager? = null

    private var emptyMyPurchaseText: TextView? = null

    /**
     * Recycler Adapter
     */
    var titleSmartRecyclerAdapter: PurchasesDiffUtilRecyclerAdapter? = null

    /**
     * Realm observer for refreshing issues
     */
    private var recyclerRealmObserver: RecyclerRealmObserver? = null

    private var wrappers: List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>? = null

    private var myPurchasesDownloads: RealmResults<DownloadInformation>? = null

    /**
     * Connectivity
     */
    private val connectivityListener: EpresseConnectivityListener = KoinJavaComponent.get(EpresseConnectivityListener::class.java)

    private var errorObserver: ErrorObserver? = null

    private var inputMethodManager: InputMethodManager? = null

    // Filter option layout
    private var filterByPurchaseDownloaded: RadioButton? = null
    private var filterByPurchaseNotDownloaded: RadioButton? = null
    private var filterByDateOrName: TextView? = null
    private var filterByNameOrDateMenu: PopupMenu? = null
    private var orderingOptions: View? = null
    var filterType: FilterType = FilterType.DOWNLOADED
    private var sortType: SortType = SortType.PURCHASE_DATE
    private var query: String? = null
    open val isDetailScreen: Boolean = false

    // Search text
    private var searchText: EditText? = null
    private var label: TextView? = null
    private var content: ViewGroup? = null
    private var searchIcon: ImageView? = null

    // Remove my-purchases from database options
    var trash: View? = null
        private set
    private var deleteAllTitles: TextView? = null
    private var filteredModelList: List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>? = null
    private var trashIcon: ImageView? = null
    val userDatabase: UserDatabase by inject()

    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                // The category is this instance's hash code, the same value stored in
                // intentFilterCategory. Only broadcasts sent with that category, including those
                // from the adapter, reach this receiver.
                intentFilter.addCategory(this@EneideMyPurchasesFragment.hashCode().toString())
                intentFilter.addAction("download")
                intentFilter.addAction("disableSwipeToRefresh")
                intentFilter.addAction("enableSwipeToRefresh")
                intentFilter.addAction("enableDeleteMode")
                intentFilter.addAction("hideFilterKeyboardAction")
                intentFilter.addAction("readIssue")
                intentFilter.addAction("purchaseIssueJobSuccess")
                intentFilter.addAction("deleteAll")
                intentFilter.addAction("refreshRecyclerAction")

                // This also lets the receiver accept the Purchases token intent, which is checked
                // before the action names below.
                EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.Purchases)

                return intentFilter
            }

            @SuppressLint("ApplySharedPref")
            override fun onReceive(intent: Intent) {
                // A broadcast that carries the Purchases token means the data is stale. The Realm
                // listeners are detached so the old results stop pushing updates, and the filter
                // radios stay disabled until new publications arrive.
                if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.Purchases)) {
                    // fromCache acts as an "idle" flag. Only the first caller to flip it from true
                    // to false starts a network reload, and the publications observer sets it back
                    // to true. Repeated token broadcasts or swipes during a reload are therefore
                    // ignored.
                    if (fromCache.compareAndSet(true, false)) {
                        filterByPurchaseDownloaded?.isEnabled = false
                        filterByPurchaseNotDownloaded?.isEnabled = false
                        myPurchasesDownloads?.removeAllChangeListeners()
                        retrieveIssues(false)
                    }
                } else if ("download" == intent.action) {
                    var downloadIssue: MyPurchasesWrappers.IssueContainer? = null
                    var retryDownload: DownloadInformation? = null
                    when {
                        intent.hasExtra("downloadIssue") -> downloadIssue = intent.getSerializableExtra("downloadIssue") as? MyPurchasesWrappers.IssueContainer
                        // A retry extra is read only when no downloadIssue extra is present. The
                        // cast to DownloadInformation is unchecked, unlike the safe cast above.
                        intent.hasExtra("retryDownload") -> retryDownload = intent.getSerializableExtra("retryDownload") as DownloadInformation
                    }
                    EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.clic_telechargement.name, createBundleforAzME(downloadIssue?.issue, downloadIssue?.parentPublication, retryDownload))
                    if (downloadIssue != null || retryDownload != null) {
                        val sharedPreferences = preferences
                        // The download starts at once if the device is Wi-Fi only or the
                        // big-download setting is already set. Otherwise the user is asked first.
                        if (sharedPreferences.getBoolean("isDeviceWiFiOnly", false)
                                || SettingsFragment.isBigDownloadAllowedOnMobileNetworkSet(sharedPreferences)) {
                            if (downloadIssue != null) {
                                handleDownload(downloadIssue)
                            } else {
                                handleDownloadRetry(retryDownload)
                            }
                        } else {
                            val builder = SingleAlertDialogBuilder(activity)
                            // Both answers start the download. Only the stored mobile-network
                            // preference differs.
                            builder.setPositiveButton(android.R.string.yes) { _, _ ->
                                SettingsFragment.setBigDownloadAllowedOnMobileNetwork(activity?.takeIf { !it.isFinishing }?.applicationContext, preferences, true)
                                if (downloadIssue != null) {
                                    handleDownload(downloadIssue)
                                } else {
                                    handleDownloadRetry(retryDownload)
                                }
                            }
                            builder.setNegativeButton(R.string.no) { _, _ ->
                                SettingsFragment.setBigDownloadAllowedOnMobileNetwork(activity?.takeIf { !it.isFinishing }?.applicationContext, preferences, false)
                                if (downloadIssue != null) {
                                    handleDownload(downloadIssue)
                                } else {
                                    handleDownloadRetry(retryDownload)
                                }
                            }
                            builder.setCancelable(false)
                            builder.setMessage(R.string.question_allow_big_download)
                            builder.show()
                        }
                    }
                }
                if ("disableSwipeToRefresh" == intent.action) {
                    val tmpSwipeLayout = swipeLayout
                    tmpSwipeLayout?.isEnabled = false
                } else if ("enableSwipeToRefresh" == intent.action) {
                    val tmpSwipeLayout = swipeLayout
                    tmpSwipeLayout?.isEnabled = true
                } else if ("hideFilterKeyboardAction" == intent.action) {
                    hideFilterKeyboard()
                } else if ("enableDeleteMode" == intent.action) {
                    // removeIssue must run before the adapter removes the item, because it reads
                    // the wrapper at this position.
                    val issueSelectedIndex = intent.getIntExtra("issueSelected", -1)
                    removeIssue(issueSelectedIndex)
                    titleSmartRecyclerAdapter?.removeItemAndNotify(issueSelectedIndex)
                    // After 200 ms, if the adapter is empty, the trash is clicked programmatically
                    // to leave delete mode.
                    trash?.postDelayed({
                        if (titleSmartRecyclerAdapter?.itemCount == 0) {
                            trash?.performClick()
                        }
                    }, 200)
                } else if ("refreshRecyclerAction" == intent.action) {
                    filterRecyclerView(wrappers, query, filterType, sortType, true)
                    updateWrappersWithFilterMode(filterType)
                } else if ("deleteAll" == intent.action) {
                    val builder = AlertDialog.Builder(activity)
                    builder.setMessage(R.string.my_purchase_dialog_message_delete_all_title)
                    builder.setCancelable(false)
                    builder.setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        val dialog = ProgressDialog(activity)
                        dialog.setMessage(getString(R.string.my_purchase_deleting_all_titles))
                        dialog.setCancelable(false)
                        dialog.show()
                        // Deletion is delayed by the long animation time so the progress dialog is
                        // visible before the work runs on the main thread.
                        trash?.postDelayed({
                            val items = filteredModelList
                            if (!items.isNullOrEmpty()) {
                                // Each index of the filtered list is removed while the adapter
                                // still holds every item. The adapter is cleared only after the
                                // loop finishes.
                                items.indices.forEach {
                                    removeIssue(it)
                                }
                            }
                            titleSmartRecyclerAdapter?.removeAllAndNotify()
                            // A second long-animation delay lets the removal animation finish
                            // before the dialog closes and delete mode exits if the list is empty.
                            trash?.postDelayed({
                                dialog.dismiss()
                                if (titleSmartRecyclerAdapter?.itemCount == 0) {
                                    trash?.performClick()
                                }
                            }, resources.getInteger(android.R.integer.config_longAnimTime).toLong())
                        }, resources.getInteger(android.R.integer.config_longAnimTime).toLong())
                    }
                    builder.setNegativeButton(android.R.string.cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                    builder.show()
                }
            }
        }
    }

    /**
     * Search text watcher
     */
    private val searchTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {}

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // count is the number of characters inserted by this change. Any pure deletion
            // therefore re-enables swipe-to-refresh, not only clearing the field.
            if (count == 0) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("enableSwipeToRefresh").addCategory(intentFilterCategory))
            } else {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("disableSwipeToRefresh").addCategory(intentFilterCategory))
            }
            // The query is kept so later filter or sort changes reapply the same search.
            query = charSequence.toString()
            // updating RecyclerView's
            filterRecyclerView(wrappers, charSequence.toString(), filterType, sortType, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        noPurchasesLayout = view.findViewById(R.id.noPurchasesLayout)
        goToKioskButton = view.findViewById(R.id.goToKioskButton)
        goTheKioskText = view.findViewById(R.id.goTheKioskText)
        emptyMyPurchaseText = view.findViewById(R.id.emptyMyPurchaseText)
        goToKioskButton?.setOnClickListener(this)
        view.findViewById<View>(R.id.goToPurchases)?.visibility = GONE
        swipeLayout = view.findViewById(R.id.swipeLayout)
        swipeLayout?.setOnRefreshListener(this)
        swipeLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        recyclerView = view.findViewById(R.id.recyclerView)
        activity?.let {
            titleSmartRecyclerAdapter = PurchasesDiffUtilRecyclerAdapter(it)
            recyclerRealmObserver = null
        }
        recyclerView?.adapter = titleSmartRecyclerAdapter

        filterByPurchaseDownloaded = view.findViewById(R.id.filterDownloaded)
        filterByPurchaseNotDownloaded = view.findViewById(R.id.filterNotDownloaded)
        filterByDateOrName = view.findViewById(R.id.nameAndDateFilter)
        trash = view.findViewById(R.id.trash)
        searchText = view.findViewById(R.id.search_text)
        searchIcon = view.findViewById(R.id.searh_icon)
        label = view.findViewById(R.id.label)
        orderingOptions = view.findViewById(R.id.orderingOptions)
        trashIcon = view.findViewById(R.id.trash_icon)
        deleteAllTitles = view.findViewById(R.id.delete_all_titles)
        content = view.findViewById<ViewGroup>(R.id.content)
        // This Realm instance is opened per view and closed in onDestroy. The downloads query and
        // the filter both read from it.
        myPurchaseRealm = Realm.getDefaultInstance()

        recyclerView?.setHasFixedSize(true)

        searchLayout = view.findViewById(R.id.purchase_filter)
        // Both constraint sets are cloned from layout files. One holds the reduced search bar and
        // the other the expanded one.
        searchReducedConstraintSet = ConstraintSet().also {
            searchExpandedConstraintSet = ConstraintSet().apply { clone(activity, R.layout.purchases_filters_expanded) }
            it.clone(activity, R.layout.purchases_filters)
        }

        // Intent category scoping the broadcasts to this fragment instance
        val category = hashCode().toString()
        intentFilterCategory = category
        // The adapter sends its broadcasts with this same category so they reach this fragment's
        // receiver.
        titleSmartRecyclerAdapter?.intentFilterCategory = category

        layoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.Purchase_grid_columns))
        recyclerView?.layoutManager = layoutManager

        (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The trash is shown only in DOWNLOADED mode. Detail screens use INVISIBLE so the space
        // stays reserved, and other screens collapse it.
        trash?.visibility = when {
            filterType == FilterType.DOWNLOADED                                         -> VISIBLE
            isDetailScreen && filterType != FilterType.DOWNLOADED -> INVISIBLE
            else -> GONE
        }

        setupObserver()
        setupFilterAndSearch()

        // Show issues
        val value = EpresseApplication.getTokenKeeper()
        // A pending Purchases token triggers a refresh, and the token is discarded so it is
        // consumed only once. retrieveIssues still runs afterwards in every case.
        if (value.hasToken(TokenKind.Purchases)) {
            this.onRefresh()
            EpresseApplication.getTokenKeeper().discardToken(TokenKind.Purchases)
        }
        retrieveIssues()
    }


    override fun onClick(v: View) {
        if (v == deleteAllTitles) {
            LocalBroadcastManager.getInstance(v.context).sendBroadcast(Intent("deleteAll").addCategory(intentFilterCategory))
        } else if (v == goToKioskButton) {
            val rootIDExtra: Int
            if (userDatabase.isPremiumUserLoggedIn()) {
                rootIDExtra = MainActivity.EpresseBottomNavigationHelper.premium.navigationId
            } else {
                rootIDExtra = MainActivity.EpresseBottomNavigationHelper.kiosk.navigationId
            }
            LocalBroadcastManager.getInstance(v.context).sendBroadcast(Intent("goToRootFragmentAction").putExtra("rootIDExtra", rootIDExtra))
        } else if (v == trash) {
            // Trash mode can be toggled only while the DOWNLOADED filter is active.
            if (filterType == FilterType.DOWNLOADED) {
                isTrashSelected = !isTrashSelected

                if (isTrashSelected.not()) {
                    content?.visibility = VISIBLE
                    orderingOptions?.visibility = VISIBLE
                    trash?.setBackgroundResource(R.drawable.shadow_circle)
                    trashIcon?.setImageResource(R.drawable.ic_trash)
                    filterRecyclerView(wrappers, query, filterType, isPartialMatch = true)
                    deleteAllTitles?.visibility = GONE
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("enableSwipeToRefresh").addCategory(intentFilterCategory))
                } else {
                    content?.visibility = GONE
                    orderingOptions?.visibility = GONE
                    trashIcon?.setImageResource(R.drawable.ic_trash_open)
                    trash?.setBackgroundResource(R.drawable.shadow_circle_red)
                    filterRecyclerView(wrappers, query, filterType, isPartialMatch = true)
                    // The filtered result decides whether "delete all" is offered. It is hidden
                    // when nothing is left to delete.
                    val filteredWrappers = filterRecyclerView(wrappers, query, filterType, isPartialMatch = true)
                    deleteAllTitles?.visibility = if (filteredWrappers.isEmpty()) GONE else VISIBLE
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("disableSwipeToRefresh").addCategory(intentFilterCategory))
                }

                // Every visible wrapper receives the new delete-mode flag, and its row is rebound
                // if the adapter still holds it.
                filteredModelList
                        ?.forEach { smartViewWrapper ->
                            when (smartViewWrapper) {
                                is MyPurchasesWrappers.IssueWrapper -> {
                                    smartViewWrapper.businessObject?.let {
                                        // Keeping status
                                        it.isDeleteMode = isTrashSelected
                                        it.isDownloadFilterMode = filterType
                                        // A position of -1 means the wrapper is not in the
                                        // adapter, so nothing is notified.
                                        titleSmartRecyclerAdapter?.getItemPosition(smartViewWrapper.id)?.let { index ->
                                            if (index != -1) {
                                                titleSmartRecyclerAdapter?.notifyItemChanged(index)
                                            }
                                        }
                                    }
                                }
                                is MyPurchasesWrappers.IssueListWrapper -> {
                                    smartViewWrapper.businessObject?.let {
                                        // Keeping status
                                        it.isDeleteMode = isTrashSelected
                                        it.isDownloadFilterMode = filterType
                                        titleSmartRecyclerAdapter?.getItemPosition(smartViewWrapper.id)?.let { index ->
                                            if (index != -1) {
                                                titleSmartRecyclerAdapter?.notifyItemChanged(index)
                                            }
                                        }
                                    }
                                }
                            }
                        }
            }
        } else if (v == filterByDateOrName) filterByNameOrDateMenu?.show()
    }

    override fun onResume() {
        super.onResume()
        addRealmObserver()
        // Install observer for updating wrapper
        if (Smartable.log.isDebugEnabled) {
            Smartable.log.debug("Purchase - onResume - Add listener ")
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    override fun onPause() {
        super.onPause()
        removeRealmObserver()
        // Uninstall observer for updating wrapper
        if (Smartable.log.isDebugEnabled) {
            Smartable.log.debug("Purchase - onPause -  Removing listner ")
        }

    }

    override fun onDestroy() {
        if (myPurchasesDownloads != null) {
            myPurchasesDownloads?.removeAllChangeListeners()
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Purchase - Destroy Removing listner ")
            }
        }
        myPurchaseRealm?.close()
        super.onDestroy()
    }

    override fun onDestroyView() {
        searchText?.removeTextChangedListener(searchTextWatcher)
        super.onDestroyView()
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        activity?.menuInflater?.inflate(R.menu.delete_issues, menu)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("deletionSelectionState", multiSelector.saveSelectionStates())
    }

    override fun getViewModelToConnect(): EpresseViewModel = viewModel

    /**
     * SwipeRefreshLayout.OnRefreshListener: retrieves the purchases again, in a different mode when offline
     */
    override fun onRefresh() {
        // Only one refresh runs at a time. When offline, true is passed instead of false.
        if (fromCache.compareAndSet(true, false)) {
            filterByPurchaseDownloaded?.isEnabled = false
            filterByPurchaseNotDownloaded?.isEnabled = false
            if (connectivityListener.hasConnectivity()) {
                retrieveIssues(false)
            } else {
                retrieveIssues(true)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // While trash mode is on, back leaves that mode instead of leaving the screen.
        return if (isTrashSelected) {
            trash?.performClick()
            true
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (activity != null && layoutManager != null && activity?.isFinishing == false) {
            // The column count is reread from resources so it follows the new orientation or size
            // qualifier.
            layoutManager?.setSpanCount(activity!!.resources.getInteger(R.integer.Purchase_grid_columns))
            if (!EpresseApplication.getApplicationConstants().isSmartphone && content != null) {
                // Update the wrapper content according to the screen ratio
                val layoutParams = content?.layoutParams as ConstraintLayout.LayoutParams
                val percent: Float
                val value = TypedValue()
                // The percent is stored as a float in an integer resource, so it is resolved
                // through TypedValue rather than getInteger.
                activity!!.resources.getValue(R.integer.ordering_options_percent, value, true)
                percent = value.float
                layoutParams.matchConstraintPercentWidth = percent
                content?.layoutParams = layoutParams
            }
        }
    }

    /**
     * Setup observer for result update
     */
    fun setupObserver() {
        // Each publications emission ends the refresh: it stops the spinner, re-enables the
        // filters, marks the fragment idle and rebuilds the list.
        viewModel.publications.observe(this, Observer<List<Publications.PublicationItem>> {
            swipeLayout?.isRefreshing = false
            filterByPurchaseDownloaded?.isEnabled = true
            filterByPurchaseNotDownloaded?.isEnabled = true
            fromCache.set(true)
            updateRecyclerContent()
        })
    }

    /**
     * Allows to update issues content depending on query and filterData type
     */
    fun updateRecyclerContent() {
        val now = System.currentTimeMillis()
        Smartable.log.debug("updateRecyclerContent has been called")
        // The downloads query is created lazily on the first update. Later updates detach its
        // listeners before rebuilding, and they are reattached below.
        if (myPurchasesDownloads == null) {
            myPurchaseRealm?.apply { myPurchasesDownloads = getUserDownloads(this, userDatabase.getEpresseId()).where().findAll() }
        } else {
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Purchase - updateRecyclerContent -  Remove listner ")
            }
            myPurchasesDownloads?.removeAllChangeListeners()
        }
        val localWrappers = createWrapperList()
        filterRecyclerView(localWrappers, query, filterType, sortType, true)
        // wrappers is replaced only after filtering, so the filter and sort handlers always work
        // on the latest full list.
        wrappers = localWrappers
        updateWrappersWithFilterMode(filterType)

        // Reinitialise change listener
        if (recyclerRealmObserver == null) {
            titleSmartRecyclerAdapter?.let {
                recyclerRealmObserver = EneideRecyclerRealmObserver(it)
            }
        }
        if (Smartable.log.isDebugEnabled) {
            Smartable.log.debug("Purchase - updateRecyclerContent - Add listner ")
        }

        // The listener is attached only when an observer exists, which requires the adapter to
        // exist.
        recyclerRealmObserver?.let { myPurchasesDownloads?.addChangeListener(it) }
        displayEmptyListMessage(filteredModelList?.size == 0)
        Smartable.log.debug("updateRecyclerContent has finished in " + (System.currentTimeMillis() - now))
    }

    val multiSelector: MultiSelector = MultiSelector()

    /**
     * Filtering list according purchases, name, query and order by
     */
    fun filterRecyclerView(
            localWrappers: List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>?,
            query: String?,
            filterType: FilterType,
            sortType: SortType = this.sortType,
            isPartialMatch: Boolean
    ): List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
        val now = System.currentTimeMillis()
        Smartable.log.debug("filterRecyclerView has been called")
        var itemFilteredSize: Int? = null
        localWrappers?.let {
            // The adapter receives the filtered list through DiffUtil and the view scrolls to the
            // top. When the list is null, nothing changes and an empty list is returned.
            filteredModelList = filter(activity, localWrappers, query, filterType, sortType, isPartialMatch)
            titleSmartRecyclerAdapter?.let {
                titleSmartRecyclerAdapter?.setWrappersForDiffUtil(filteredModelList)
                // Scrolling to up
                recyclerView?.scrollToPosition(0)
            }
            itemFilteredSize = filteredModelList?.size
            displayEmptyListMessage(itemFilteredSize == 0)
            Smartable.log.debug("filterRecyclerView has finished in ${System.currentTimeMillis() - now}")
            return filteredModelList ?: emptyList()
        }
        return emptyList()
    }

    /**
     * Building wrappers list
     */
    open fun createWrapperList(): List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
        val now = System.currentTimeMillis()
        Smartable.log.debug("createWrapperList has been called")
        val issueWrappers = mutableListOf<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>()
        viewModel.publications.value?.forEach {
            it.issuesData?.let { issue ->
                val issueSize = it.nbIssues ?: issue.size
                when {
                    issueSize > 1   -> issueWrappers.add(MyPurchasesWrappers.IssueListWrapper(MyPurchasesWrappers.IssueListContainer(issue, it)))
                    issueSize == 0  -> {/* Do nothing */
                    }
                    else            -> issueWrappers.add(MyPurchasesWrappers.IssueWrapper(MyPurchasesWrappers.IssueContainer(issue[0], it), multiSelector))
                }
            }
        }

        // The newest entries come first, which is the order kept for PURCHASE_DATE sorting.
        if (issueWrappers.size > 1) {
            // sort list according to date
            issueWrappers.sortByDescending { it.getLastPurchaseDate() }
        }
        Smartable.log.debug("createWrapperList has finished in ${System.currentTimeMillis() - now}")
        return issueWrappers
    }

    /**
     * Filter List according to query, filterData type and order by filterData
     *
     * @param modelList    Filtered list to edit
     * @param query        Search query
     * @param filterType   Filter by type (ALL, DOWNLOADED, ...)
     * @param sortType     Order by type (ASCENDING_NAME, DESCENDING_NAME or PURCHASE_DATE)
     * @param isPartialMatch for query contain to edit
     */
    fun filter(context: Context?, modelList: List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>, query: String?, filterType: FilterType, sortType: SortType, isPartialMatch: Boolean): List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
        when {
            // With no query, the ALL filter and date order, the input list is returned unchanged
            // and no download state is applied.
            query.isNullOrBlank().and(filterType == FilterType.ALL).and(sortType == SortType.PURCHASE_DATE) -> {
                return modelList
            }
            else -> {
                val now = System.currentTimeMillis()
                Smartable.log.debug("filter has been called with query=$query")
                // An empty query with partial matching keeps every wrapper, because contains("")
                // is true. Wrappers with a null sortedText are always dropped.
                val lowerCaseQuery = query?.trim()?.toLowerCase() ?: ""
                val filteredModelList = mutableListOf<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>()
                modelList
                        .filter {
                            it.getSortedText()?.toLowerCase()?.let {
                                if (isPartialMatch) {
                                    it.contains(lowerCaseQuery)
                                } else {
                                    it == lowerCaseQuery
                                }
                            } ?: false
                        }
                        .forEach { wrapper ->
                            val tmpStringList = mutableListOf<String?>()
                            val tmpPublicationIdList = mutableListOf<String>()
                            // When context is null, no wrapper is kept. The download lists are
                            // reread from Realm for each wrapper.
                            if (context != null) {
                                myPurchaseRealm?.let {
                                    getMyPurchasesDownloadsExtractedForFilter(it, userDatabase).forEach { downloadInformation ->
                                        tmpStringList.add(downloadInformation.docIdentifier)
                                        tmpPublicationIdList.add(downloadInformation.publicationId.toString())
                                    }
                                }
                                wrapper.businessObject?.let { wrapperBusinessObject ->
                                    if (wrapperBusinessObject is MyPurchasesWrappers.IssueContainer
                                            && ((filterType == FilterType.DOWNLOADED && tmpStringList.contains(wrapperBusinessObject.issueId))
                                                    || (filterType == FilterType.NOT_DOWNLOADED && !tmpStringList.contains(wrapperBusinessObject.issueId)))) {
                                        // Keeping status
                                        wrapperBusinessObject.isDeleteMode = if (filterType == FilterType.DOWNLOADED) isTrashSelected else false
                                        wrapperBusinessObject.isDownloadFilterMode = filterType
                                        filteredModelList.add(wrapper)
                                    } else if (wrapperBusinessObject is MyPurchasesWrappers.IssueListContainer) {
                                        // A publication list counts as downloaded if any download
                                        // belongs to its publication. NOT_DOWNLOADED keeps every
                                        // list wrapper.
                                        val isContained = tmpPublicationIdList.contains(wrapperBusinessObject.publicationId)
                                        // Keeping status
                                        wrapperBusinessObject.isDeleteMode = if (filterType == FilterType.DOWNLOADED) isTrashSelected else false
                                        wrapperBusinessObject.isDownloadFilterMode = filterType
                                        if (filterType == FilterType.DOWNLOADED && isContained) {
                                            filteredModelList.add(wrapper)
                                        } else if (filterType == FilterType.NOT_DOWNLOADED) {
                                            filteredModelList.add(wrapper)
                                        }
                                    }
                                }
                            }
                        }
                Smartable.log.debug("filter has finished in ${System.currentTimeMillis() - now}")
                // PURCHASE_DATE needs no sort here because the input is already ordered by date,
                // newest first.
                when {
                    sortType == SortType.DESCENDING_NAME -> filteredModelList.run { if (size > 1) filteredModelList.sortByDescending { it.getSortedText() } }
                    sortType == SortType.ASCENDING_NAME  -> filteredModelList.run { if (size > 1) filteredModelList.sortBy { it.getSortedText() } }
                }

                return filteredModelList
            }
        }
    }

    /**
     * Sort List according to order by and update List
     */
    fun sortDownloads(sortType: SortType) {
        this.sortType = sortType
        filterRecyclerView(wrappers, query, this.filterType, isPartialMatch = true)
    }

    /**
     * Asks the view model for the purchases, restricted to the publication given in the arguments if any
     */
    fun retrieveIssues(initWebServicesToken: Boolean = true) {
        // A missing argument or the -1 default becomes null, which asks for purchases across all
        // publications.
        viewModel.getPurchases(initWebServicesToken, arguments?.getInt("publicationIdExtra", -1).let {
            if (it == -1) {
                null
            } else {
                it
            }
        })
    }

    private var searchLayout: ConstraintLayout? = null
    private var searchReducedConstraintSet: ConstraintSet? = null
    private var searchExpandedConstraintSet: ConstraintSet? = null
    private var goToKioskButton: View? = null
    private var goTheKioskText: View? = null

    /**
     * Setting up view for filter features
     */
    fun setupFilterAndSearch() {

        when (filterType) {
            FilterType.DOWNLOADED -> filterByPurchaseDownloaded?.isChecked = true
            else                  -> filterByPurchaseNotDownloaded?.isChecked = true
        }

        searchText?.setOnEditorActionListener { _, actionId, event ->
            when {
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        event?.keyCode == KeyEvent.KEYCODE_ENTER -> hideFilterKeyboard()
            }
            false
        }

        // Query input
        searchText?.addTextChangedListener(searchTextWatcher)

        // Order by dateMenu
        filterByDateOrName?.setOnClickListener(this)

        // The popup is built only once. All items share id 0 and are told apart only by their
        // click listeners.
        if (filterByNameOrDateMenu == null) {
            filterByDateOrName?.let {
                filterByNameOrDateMenu = PopupMenu(it.context, it)
                addFilterMenuItem(it, it.resources.getString(R.string.filter_order_by_date), SortType.PURCHASE_DATE)
                addFilterMenuItem(it, it.resources.getString(R.string.filter_order_by_ascending), SortType.ASCENDING_NAME)
                addFilterMenuItem(it, it.resources.getString(R.string.filter_order_by_descending), SortType.DESCENDING_NAME)
            }
        }

        // filterData depending on status of download issue (Downloaded or Not Downloaded)
        filterByPurchaseNotDownloaded?.setOnCheckedChangeListener { compoundButton, b ->
            hideFilterKeyboard()
            // The two radio buttons are made exclusive by hand. Checking one unchecks the other,
            // refilters the list and updates the trash visibility.
            if (b) {
                filterType = FilterType.NOT_DOWNLOADED
                filterByPurchaseDownloaded?.isChecked = false
                filterRecyclerView(wrappers, query, filterType, isPartialMatch = true)
                updateWrappersWithFilterMode(filterType)
                searchLayout?.let { TransitionManager.beginDelayedTransition(it) }
                // Outside DOWNLOADED mode the trash is hidden. Detail screens keep its space with
                // INVISIBLE.
                trash?.visibility = if (isDetailScreen) INVISIBLE else GONE
            }
        }

        filterByPurchaseDownloaded?.setOnCheckedChangeListener { compoundButton, b ->
            hideFilterKeyboard()
            if (b) {
                filterType = FilterType.DOWNLOADED
                filterByPurchaseNotDownloaded?.isChecked = false
                filterRecyclerView(wrappers, query, filterType, isPartialMatch = true)
                updateWrappersWithFilterMode(filterType)
                searchLayout?.let { TransitionManager.beginDelayedTransition(it) }
                trash?.visibility = VISIBLE
            }
        }

        deleteAllTitles?.setOnClickListener(this)
        trash?.setOnClickListener(this)
    }

    private fun addFilterMenuItem(view: TextView, string: String, sortType: SortType) {
        val menu = filterByNameOrDateMenu?.menu
        menu?.add(0, 0, 0, string)?.setOnMenuItemClickListener {
            view.text = string
            sortDownloads(sortType)
            true
        }
    }

    /**
     * Update `Adapter` wrappers with filter mode
     *
     * @param filterType filter mode
     */
    fun updateWrappersWithFilterMode(filterType: FilterType) {
        filteredModelList?.forEach { smartViewWrapper ->
            when (smartViewWrapper) {
                is MyPurchasesWrappers.IssueListWrapper -> {
                    smartViewWrapper.businessObject?.let {
                        // Delete mode is kept only under DOWNLOADED and is always cleared for
                        // other filters.
                        it.isDeleteMode = if (filterType == FilterType.DOWNLOADED) isTrashSelected else false
                        it.isDownloadFilterMode = filterType
                        titleSmartRecyclerAdapter?.getItemPosition(smartViewWrapper.id)?.let { index ->
                            if (index != -1) {
                                titleSmartRecyclerAdapter?.notifyItemChanged(index)
                            }
                        }
                    }
                }
            }
        }
    }

    fun removeIssue(index: Int) {
        val downloadsId = mutableListOf<String?>()
        titleSmartRecyclerAdapter?.let {
            // Indexes at or beyond itemCount are ignored, but the removal call below still runs
            // with an empty list.
            if (index < it.itemCount) {
                val wrapper = it.getItemWrapper(it.getItemId(index))
                val businessObject = wrapper.businessObject
                if (businessObject is MyPurchasesWrappers.IssueContainer) {
                    businessObject.downloadInfo = null
                    downloadsId.add(businessObject.downloadId)
                    (aggregate as EpresseFragmentAggregate).epresseAnalyticsSender.logEvent(activity, EpresseApplication.AzMEEventName.clic_suppression_edition.name, createBundleforAzME(businessObject.issue, businessObject.parentPublication, null))
                } else if (businessObject is MyPurchasesWrappers.IssueListContainer) {
                    businessObject.downloadInfo = null
                    // A separate Realm instance is opened here and closed in finally, even when
                    // the lookup throws.
                    val realm = Realm.getDefaultInstance()
                    try {
                        val downloads = getDownloadsForPublicationId(realm, businessObject.parentPublication.publicationId, userDatabase)
                        downloads?.forEach {
                            // Only downloads in the ERROR or EXTRACTED state are removed for a
                            // publication list.
                            if (it.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR || it.getDownloadStatus() == DownloadInformation.DownloadStatus.EXTRACTED) {
                                downloadsId.add(it.docIdentifier)
                                (aggregate as EpresseFragmentAggregate).epresseAnalyticsSender.logEvent(activity, EpresseApplication.AzMEEventName.clic_suppression_edition.name, createBundleforAzME(it))
                            }
                        }
                    } catch (e: Exception) {
                        if (Smartable.log.isWarnEnabled) {
                            Smartable.log.warn("Unable to delete issue in list", e)
                        }
                    } finally {
                        realm.close()
                    }
                }
            }
        }
        // Removal failures from the download service are swallowed, so the row is removed from the
        // UI regardless.
        try {
            aggregate.downloadServiceConnection.removeDownloads(downloadsId)
        } catch (e: DownloadServiceConnection.DownloadException) {
            // Removal failures are ignored
        }
    }

    /**
     * Method that handle the download user case by starting a new one or retrying a failed one
     */
    fun handleDownload(downloadIssue: MyPurchasesWrappers.IssueContainer) {
        val realm = Realm.getDefaultInstance()
        val downloadInformation = getDownload(realm, downloadIssue.downloadId)
        // No record means a new download is written to the database. An ERROR record is retried,
        // and any other status is left alone.
        if (downloadInformation == null) {
            // Creating download data in DB
            addNewDownloadToDatabase(realm, createDownloadInformation(downloadIssue.issue, downloadIssue.parentPublication))
        } else if (downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR) {
            DownloadService.retryDownload(realm, downloadInformation)
        }
        realm.close()
    }

    fun handleDownloadRetry(retryDownload: DownloadInformation?) {
        if (retryDownload != null) {
            val realm = Realm.getDefaultInstance()
            DownloadService.retryDownload(realm, retryDownload)
            realm.close()
        }
    }

    /**
     * Add realm observer to database and load actual data.
     */
    fun addRealmObserver() {
        // We install observer for any change in the database
        if (myPurchasesDownloads != null) {
            titleSmartRecyclerAdapter?.let {
                if (recyclerRealmObserver == null) {
                    recyclerRealmObserver = EneideRecyclerRealmObserver(it)
                }
                recyclerRealmObserver?.let {
                    // Init observer first for correct data at first load
                    it.onChange(myPurchasesDownloads!!)
                    myPurchasesDownloads?.addChangeListener(it)
                }
            }
        }

        // The error observer is created once and reused across resume and pause.
        if (errorObserver == null) {
            errorObserver = ErrorObserver(activity)
        }
        aggregate.downloadServiceConnection.addObserver(errorObserver)
    }

    /**
     * Remove the realm observer and the download error observer.
     */
    fun removeRealmObserver() {
        myPurchasesDownloads?.removeAllChangeListeners()
        aggregate.downloadServiceConnection.deleteObserver(errorObserver)
    }

    fun hideFilterKeyboard() {
        if (inputMethodManager != null && searchText != null) {
            inputMethodManager?.hideSoftInputFromWindow(searchText?.windowToken, 0)
        }
    }


    fun displayEmptyListMessage(display: Boolean) {
        if (display) {
            // The go-to-kiosk button appears only when the NOT_DOWNLOADED list is empty with no
            // search query. Otherwise only the "no issues" text is shown.
            if (filterType == FilterType.NOT_DOWNLOADED && query.isNullOrEmpty()) {
                goToKioskButton?.visibility = VISIBLE
                goTheKioskText?.visibility = VISIBLE
                emptyMyPurchaseText?.setText(R.string.no_issues)
                emptyMyPurchaseText?.visibility = VISIBLE
            } else {
                goToKioskButton?.visibility = GONE
                goTheKioskText?.visibility = GONE
                emptyMyPurchaseText?.setText(R.string.no_issues)
                emptyMyPurchaseText?.visibility = VISIBLE
            }
            noPurchasesLayout?.visibility = VISIBLE
        } else {
            noPurchasesLayout?.visibility = GONE
        }
    }

    override fun getAnalyticsScreenName(): String {
        return "Mes Achats"
    }

    override fun getAnalyticsExtraInfo(): Bundle? {
        return null
    }

    override fun listenConnectivity(): Boolean {
        return false
    }
}
