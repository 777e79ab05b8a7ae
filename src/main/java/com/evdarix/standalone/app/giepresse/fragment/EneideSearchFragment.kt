/*
 * Searches the kiosk publications by title and shows the matches, plus the categories they belong
 * to, in a staggered grid. Text typed in the search field is debounced and passed to
 * onQueryTextChange, which stores the query and asks the framework to reload.
 * onRetrieveBusinessObjectsCustom then rebuilds the shared wrappers list, and
 * onRetrieveBusinessObjectsDone hands it to the adapter and toggles the empty view. The broadcast
 * listener only accepts intents whose category is this fragment's identity hash, the same string
 * given to the adapter as intentFilterCategory. Saved state carries the grid scroll position and
 * the query across recreation.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jakewharton.rxbinding.widget.RxTextView
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskRecyclerAdapter
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.EneideCategoriesWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideSearchWrappers.EneideBigSeparatorWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideSearchWrappers.EneidePublicationWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideSearchWrappers.EneideQueryCategoriesTitleWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideSearchWrappers.EneideQueryResultTitleWrapper
import com.evdarix.standalone.app.giepresse.ws.ElvaviaServicesWrapper
import com.talvovel.droid4me.LifeCycle
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import fr.epresse.android.R

import java.text.Normalizer
import java.util.concurrent.TimeUnit

import org.koin.android.ext.android.inject

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.search_fragment, homeAsBack = true)
@AnalyticsLogger.AnalyticsEnabledLoggerAnnotation
@AppPublics.SendLoadingIntentAnnotation
class EneideSearchFragment : SimpleEpresseFragment(), EpresseAnalyticsSender.AsyncAnalyticsRetriever {

    private var smartRecyclerAdapter: EneideKioskRecyclerAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: StaggeredGridLayoutManager? = null
    private var refresh: SwipeRefreshLayout? = null
    private var emptyView: View? = null
    /**
     * Scroll state read from the saved bundle. It is applied once, in onFulfillDisplayObjects or
     * in the configuration-change rebuild, and then set back to null so it is not applied again.
     */
    private var recyclerViewState: Parcelable? = null
    private var searchText: TextView? = null

    /**
     * A null or empty query means no search, so every category that has publications is listed
     * instead.
     */
    private var searchQuery: String? = null
    /**
     * True from a restore until the first results are displayed. While it is true,
     * onQueryTextChange does not overwrite searchQuery, so the restored query is still the one
     * used to build the first result list.
     */
    private var isRestoredFromState: Boolean = false

    val services: ElvaviaServicesWrapper by inject()
    /**
     * Rows in display order, cleared and rebuilt on each retrieval. The same list is pushed again
     * to the adapter in onStart and after a configuration change.
     */
    private val wrappers = ArrayList<DiffUtilSmartRecyclerViewWrapper<*>>()
    /**
     * Passed to every EneideCategoriesWrapper, which can register views here; each one is cleaned
     * and the list emptied in onDestroy.
     */
    private val viewToClean = ArrayList<EneideKioskWrappers.CleanableView>()

    /**
     * Gives every item the same inset on all four sides, so two neighbouring items end up 2 ×
     * spaceSize apart. The float is truncated, so 6.7 px becomes 6 px.
     */
    class GridItemDecoration(private val spaceSize: Float) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.left = spaceSize.toInt()
            outRect.right = spaceSize.toInt()
            outRect.bottom = spaceSize.toInt()
            outRect.top = spaceSize.toInt()
        }
    }

    override fun getBroadcastListener(): AppPublics.BroadcastListener? = object : AppPublics.BroadcastListener {
        override fun getIntentFilter(): IntentFilter = IntentFilter().apply {
            addAction("openTitleScreen")
            addAction("openCategoryScreen")
            // The category is this instance's identity hash, so broadcasts meant for another
            // instance of this fragment do not match.
            addCategory(System.identityHashCode(this@EneideSearchFragment).toString())
        }

        override fun onReceive(intent: Intent) {

            if ("openCategoryScreen" == intent.action) {
                // A missing extra reaches DeepLinkHelper as -1 for the ID and false for
                // Favourites.
                activity?.apply { DeepLinkHelper.openCategoryScreen(this, intent.getIntExtra("categoryID", -1), null, isPremiumKiosk, intent.getBooleanExtra("Favourites", false)) }
            } else if ("openTitleScreen" == intent.action) {
                activity?.apply { DeepLinkHelper.openTitleScreen(this, intent.getIntExtra("titleIdentifier", -1), intent.getIntExtra("issueId", -1), isPremiumKiosk) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = super.onCreateView(inflater, container, savedInstanceState)

        this.emptyView = view?.findViewById(android.R.id.empty)
        this.recyclerView = view?.findViewById(R.id.recyclerView)
        this.refresh = view?.findViewById(R.id.refresh)
        this.searchText = view?.findViewById(R.id.search_text)

        // Pull-to-refresh stays disabled. The layout only serves as a spinner, which
        // onQueryTextChange turns on and onRetrieveBusinessObjectsDone turns off.
        refresh?.isEnabled = false
        refresh?.isRefreshing = false
        context?.let {
            refresh?.setColorSchemeColors(ContextCompat.getColor(it, R.color.colorPrimary))
        }

        // The column count is a resource integer, so it can differ between configurations;
        // onConfigurationChanged builds a new manager to pick it up.
        this.layoutManager = StaggeredGridLayoutManager(requireContext().resources.getInteger(R.integer.Category_grid_columns), StaggeredGridLayoutManager.VERTICAL)

        recyclerView?.setHasFixedSize(false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        recyclerView?.addItemDecoration(GridItemDecoration(requireContext().resources.getDimension(R.dimen.paddingSmall)))

        // Restoring sets isRestoredFromState, which keeps the saved query from being replaced
        // before its results are shown.
        savedInstanceState?.apply {
            this@EneideSearchFragment.recyclerViewState = getParcelable("recyclerViewState")
            this@EneideSearchFragment.searchQuery = getString("searchQuery")
            this@EneideSearchFragment.isRestoredFromState = true
        }

        // The adapter is only created while an activity is attached; otherwise
        // smartRecyclerAdapter stays null and every later use of it is skipped.
        activity?.let { this.smartRecyclerAdapter = EneideKioskRecyclerAdapter(it) }

        // Same category as the one of the broadcast listener's intent filter
        this.smartRecyclerAdapter?.intentFilterCategory = System.identityHashCode(this).toString()
        this.recyclerView?.adapter = smartRecyclerAdapter

        return view
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()

        // The scroll state is applied only after the framework has filled the display objects.
        recyclerViewState?.apply {
            layoutManager?.onRestoreInstanceState(this)
            recyclerViewState = null
        }

        // These actions only hide the keyboard, since the search itself is driven by text changes.
        // Returning false leaves the event to the default handling.
        searchText?.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND
                    || keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard()
            }
            false
        }

        // Quick typing produces one search: with the keys "a", "b", "c" under 750 ms apart,
        // onQueryTextChange runs once with "abc", 750 ms after the last key.
        searchText
                ?.let { RxTextView.textChanges(it) }
                ?.debounce(750, TimeUnit.MILLISECONDS)
                ?.map { it.toString() }
                ?.subscribe { onQueryTextChange(it) }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.apply {
            // The layout manager's state is saved so the grid can return to the same scroll
            // position.
            putParcelable("recyclerViewState", layoutManager?.onSaveInstanceState())
            putString("searchQuery", searchQuery)
        }
    }

    override fun onStart() {
        super.onStart()
        // When the fragment is already initialized, the last built rows are pushed again without a
        // new retrieval.
        if (isFragmentInitialized) {
            emptyView?.visibility = if (wrappers.size > 0) View.GONE else View.VISIBLE
            smartRecyclerAdapter?.setWrappersForDiffUtil(wrappers)
        }
    }

    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjectsCustom() {

        val userType = userTypeForWebServiceCalls

        val categories = try {
            // Any failure is rethrown as BusinessObjectUnavailableException, so the framework's
            // loading-error path handles it.
            services.getServicesForUserType(userType).getCategories(true, false)?.apply { removeNonMainPublications() }
        } catch (exception: Exception) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }

        wrappers.clear()

        if (!TextUtils.isEmpty(searchQuery)) {

            val resultWrappers = ArrayList<DiffUtilSmartRecyclerViewWrapper<*>>()
            val resultCategories = HashSet<CategoryItem>()
            // Holds the IDs already listed. A publication found in two categories, or in a
            // category and its child, appears once. Only the category where it was met first goes
            // into resultCategories.
            var publicationsAdded = ArrayList<Int>()

            // The query and each title are normalized the same way. "Économie" is lowercased to
            // "économie", NFD splits "é" into "e" plus a combining mark, and the mark is removed,
            // giving "economie".
            val queryLowerCase = removeAccents(searchQuery?.lowercase())

            // The all-titles category is skipped. Matches found in a child category are counted
            // under the parent category in resultCategories.
            categories?.categoryList?.filter {
                categoryHasPublications(it)
            }?.forEach { category ->
                if (!isAllTitleCategory(category)) {
                    category.publications?.filter {
                        // A substring match, so the query "mon" matches a title such as "Le
                        // Monde".
                        removeAccents(it.publicationTitle.lowercase())?.contains(queryLowerCase.toString()) == true && !publicationsAdded.contains(it.publicationId)
                    }?.forEach { publication ->
                        resultCategories.add(category)

                        resultWrappers.add(EneidePublicationWrapper(publication))
                        publicationsAdded.add(publication.publicationId)
                    }
                    category.childs?.forEach { child ->

                        child.publications?.filter {
                            removeAccents(it.publicationTitle.lowercase())?.contains(queryLowerCase.toString()) == true && !publicationsAdded.contains(it.publicationId)
                        }?.forEach { publication ->
                            resultCategories.add(category)

                            resultWrappers.add(EneidePublicationWrapper(publication))
                            publicationsAdded.add(publication.publicationId)
                        }
                    }
                }
            }

            // With no match, wrappers stays empty and onRetrieveBusinessObjectsDone shows the
            // empty view.
            if (resultWrappers.size > 0) {
                // Order of the rows: result title, the matching publications, a separator, the
                // categories title, then one categories block. The categories come from a HashSet,
                // so their order is not defined.
                wrappers.add(EneideQueryResultTitleWrapper(searchQuery ?: ""))
                wrappers.addAll(resultWrappers)

                wrappers.add(EneideBigSeparatorWrapper())
                wrappers.add(EneideQueryCategoriesTitleWrapper())
                wrappers.add(EneideCategoriesWrapper(ArrayList<CategoryItem>(resultCategories), isPremiumKiosk, viewToClean))
            }
        } else {
            // With no query, every category that has publications is listed, the all-titles
            // category included.
            categories?.categoryList?.filter {
                categoryHasPublications(it)
            }?.let {
                wrappers.add(EneideCategoriesWrapper(ArrayList<CategoryItem>(it), isPremiumKiosk, viewToClean))
            }
        }
    }

    override fun onSynchronizeDisplayObjects() {

    }

    override fun onRetrieveBusinessObjectsDone() {
        // The refresh views are touched only on the UI thread.
        requireActivity().runOnUiThread {
            refresh?.isEnabled = false
            refresh?.isRefreshing = false
        }
        emptyView?.visibility = if (wrappers.size > 0) View.GONE else View.VISIBLE
        smartRecyclerAdapter?.setWrappersForDiffUtil(wrappers)
        // Clearing the flag lets later typing replace searchQuery.
        isRestoredFromState = false
    }

    fun onQueryTextChange(newText: String) {

        if (Smartable.log.isDebugEnabled()) {
            Smartable.log.debug("The new query text is '$newText'")
        }

        // A query restored from the saved state is kept until its results are displayed
        if (!isRestoredFromState) {
            searchQuery = newText
        }

        activity?.apply {
            runOnUiThread {
                refresh?.isEnabled = true
                refresh?.isRefreshing = true
            }
        }

        // The full loading view is suppressed for this reload, so the swipe spinner is the only
        // progress shown.
        aggregate.loadingErrorAndRetryAggregate.doNotDisplayLoadingViewNextTime()
        refreshBusinessObjectsAndDisplay(true, true)
    }

    override fun onDestroy() {
        if (viewToClean.size > 0) {
            if (Smartable.log.isDebugEnabled()) {
                Smartable.log.debug("We have ${viewToClean.size} views with Runnable to clean")
            }
            // Each registered view is cleaned exactly once, and the list is emptied before the
            // superclass is destroyed.
            viewToClean.forEach { it.clean() }
            viewToClean.clear()
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (this.recyclerView == null || isAlive() == false) {
            return
        }

        // After 200 ms the grid is rebuilt with a new layout manager and adapter, so the column
        // count matches the new configuration. The checks are repeated inside the delayed block
        // because the fragment or its activity may have gone away in the meantime.
        recyclerView?.postDelayed({

            if (isAlive() == false || activity == null || activity!!.isFinishing) {
                return@postDelayed
            }

            recyclerView?.setHasFixedSize(true)

            layoutManager = StaggeredGridLayoutManager(requireContext().resources.getInteger(R.integer.Category_grid_columns), StaggeredGridLayoutManager.VERTICAL)
            recyclerView?.layoutManager = layoutManager
            recyclerView?.itemAnimator = DefaultItemAnimator()

            val adapter = EneideKioskRecyclerAdapter(activity!!)
            smartRecyclerAdapter = adapter

            // Same category as the one of the broadcast listener's intent filter
            smartRecyclerAdapter?.intentFilterCategory = System.identityHashCode(this).toString()
            // The existing wrappers are reused, so no new retrieval is needed.
            smartRecyclerAdapter?.setWrappersForDiffUtil(wrappers)
            recyclerView?.adapter = smartRecyclerAdapter

            recyclerViewState?.apply {
                layoutManager?.onRestoreInstanceState(this)
                recyclerViewState = null
            }

        }, 200)
    }

    override fun getAnalyticsScreenName(): String = EpresseApplication.AnalyticsScreenName.search.name

    override fun getAnalyticsExtraInfo(): Bundle? = null

    override fun surviveOnConfigurationChanged(): Boolean = true

    fun hideKeyboard() {
        val activity = this.activity
        // Nothing happens when no activity is attached or when the search field has no window
        // token.
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            if (searchText != null && searchText != null) {
                val windowToken = searchText?.getWindowToken()
                if (windowToken != null) {
                    imm.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
    }

    /**
     * Returns true when the category or any direct child has a non-empty publication list. Null
     * lists count as empty, and grandchildren are not examined.
     */
    fun categoryHasPublications(item: CategoryItem): Boolean {
        if (item.publications?.isNotEmpty() == true) {
            return true
        }

        item.childs?.forEach { child ->
            if (child.publications?.isNotEmpty() == true) {
                return true
            }
        }

        return false
    }

    /**
     * Returns null for null input. Otherwise it strips every combining diacritical mark after NFD
     * decomposition.
     */
    fun removeAccents(text: String?): String? {
        return text?.let { Normalizer.normalize(it, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "") }
    }

    companion object {

        /**
         * The comparison ignores case and spaces, so a category named "TOUS LES TITRES" or
         * "Touslestitres" matches. A null item or name returns false.
         */
        fun isAllTitleCategory(item: CategoryItem?): Boolean {
            val allTitlesName = "Tous les titres"
            return allTitlesName.lowercase().replace(" ", "") == item?.name?.lowercase()?.replace(" ", "")
        }
    }
}
