/*
 * Shows one category's publications, or the user's favourite titles, as tabs in a ViewPager, each
 * tab holding a grid fragment. onCreateView reads an "epresse" deep link and the fragment
 * arguments to pick a mode: a category identifier, or favourites (passed in or fetched).
 * onRetrieveBusinessObjectsCustom loads data from the web services into the shared fields
 * categories, favouriteList and isFavouriteDisplayed. displayCategories then pushes that data into
 * CategoryPagerAdapter, sends analytics and sets the title. The app bar background is built only
 * after the app bar has been laid out, because the pattern overlay is cropped to its height.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.evdarix.standalone.app.giepresse.AuthenticationActivity
import com.evdarix.standalone.app.giepresse.ChooseFavoritesActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.EpresseApplication.AnalyticsScreenName
import com.evdarix.standalone.app.giepresse.EpresseApplication.BatchEventName
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper.Companion.DeepLinkType
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest.Favourite
import com.evdarix.standalone.app.giepresse.bo.elvavia.Categories
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.tools.EpresseSerializer
import com.evdarix.standalone.app.giepresse.widget.SmartLayoutObserver
import com.evdarix.standalone.app.giepresse.ws.ElvaviaServicesWrapper
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.LifeCycle
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager

import fr.epresse.android.R

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

@AppPublics.SendLoadingIntentAnnotation
@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.category_fragment)
class EneideCategoryFragment : SimpleEpresseFragment(), OnClickListener {

    companion object {

    }

    /**
     * Injected lazily by Koin, so the service wrapper is resolved on first use in
     * onRetrieveBusinessObjectsCustom.
     */
    val services: ElvaviaServicesWrapper by inject()

    /**
     * Pending one-shot layout callbacks that set the app bar background; each removes itself after
     * firing, and any left over are detached in onDestroyView.
     */
    private val layoutObservers: MutableList<SmartLayoutObserver> = mutableListOf()

    /**
     * Null until set by a deep link or the arguments; -1 (the argument default) and null both mean
     * favourites mode rather than a category.
     */
    private var categoryIdentifier: Int? = null
    /**
     * When true and the user is logged in, the favourites are fetched from the web service instead
     * of coming from the "Favourites" argument.
     */
    private var retrieveFavouritesFromWebService: Boolean = false
    private var categoryName: String? = null
    private var currentCategoryItem: CategoryItem? = null
    /**
     * Tabs for category mode; after setupWithCategory, index 0 is always the synthetic "all
     * titles" entry.
     */
    private var categories: MutableList<CategoryItem>? = null
    private var favouriteList: MutableList<PublicationItem>? = null
    /**
     * Chooses between category tabs and the single favourites tab in displayCategories, and
     * selects the app bar gradient.
     */
    private var isFavouriteDisplayed: Boolean = false

    private var appbar: View? = null
    private var viewPager: ViewPager? = null
    private var favourite: View? = null
    private var customCategory: View? = null
    private var favoriteEmptyView: View? = null
    private var fragmentPagerAdapter: CategoryPagerAdapter? = null
    /**
     * Selected tab index, updated by the page listener, saved in onSaveInstanceState and reapplied
     * at the end of displayCategories.
     */
    private var currentPosition = 0
    private var categoryBackgroundDrawable: Drawable? = null

    /**
     * Builds the tab list from a category: one tab per child with publications, plus a leading
     * "all titles" tab that merges the parent's own publications (first) with every kept child's
     * publications. Example: parent with [p1] and children B [p2, p3] and C [] gives tabs [All(p1,
     * p2, p3), B]; C is dropped. categoryName is kept if already set, such as the favourites tag
     * from the arguments.
     */
    fun setupWithCategory(categoryItem: CategoryItem) {
        if (categoryName == null) {
            categoryName = categoryItem.name
        }
        currentCategoryItem = categoryItem
        categories = mutableListOf()
        val publications = mutableListOf<PublicationItem>()
        categoryItem.childs?.filter { it.publications?.isNotEmpty() == true }?.forEach { childCategory ->
            val publicationsChild = childCategory.publications
            if (publicationsChild != null) {
                categories?.add(childCategory)
                // Each kept child records the parent's name, and so does the synthetic tab below.
                childCategory.parentCategoryName = categoryItem.name
                publications.addAll(publicationsChild)
            }
        }
        // Inserted at index 0 so the parent's own titles come before the children's in the merged
        // list.
        categoryItem.publications?.let { publications.addAll(0, it) }
        // The synthetic item reuses the parent's identifier and has no children.
        val allTitleCategoryItem =
            CategoryItem(categoryItem.categoryId, resources.getString(R.string.title_all_titles), publications, null)
        allTitleCategoryItem.parentCategoryName = categoryItem.name
        categories?.add(0, allTitleCategoryItem)
    }

    /**
     * The favourites button requires a logged-in user; otherwise a login dialog is shown. The
     * customise button sends a local broadcast naming CustomisationFragment so that a receiver can
     * open it.
     */
    override fun onClick(view: View) {
        if (view == favourite) {
            // Check if user is logged in
            val isUserLoggedIn = get<UserDatabase>().isUserLoggedIn()
            if (!isUserLoggedIn) {
                AuthenticationActivity
                    .displayLoginDialog(activity, R.string.buy_title_when_not_logged, true)
            } else {
                startActivity(Intent(context, ChooseFavoritesActivity::class.java))
            }
        } else if (view == customCategory) {
            val action = "openFragmentAction"
            LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(Intent(action).putExtra("fragmentClassName", CustomisationFragment::class.java.name))
        }
    }

    /**
     * In category mode, only the first top-level category whose identifier matches, or that has a
     * direct child with that identifier, is set up, because currentCategoryItem is checked before
     * each match. A child identifier therefore shows its whole parent with all sibling tabs. A
     * fetch failure, or no matching data, is reported as BusinessObjectUnavailableException.
     */
    override fun onRetrieveBusinessObjectsCustom() {
        val accountType = userTypeForWebServiceCalls
        //Category Update
        if (categoryIdentifier != null && categoryIdentifier != -1) {
            val categoryResponse: Categories?
            try {
                categoryResponse =
                    services.getServicesForUserType(accountType).getCategories(true, true)
            } catch (exception: Exception) {
                throw LifeCycle.BusinessObjectUnavailableException(exception)
            }
            if (categoryResponse != null) {
                categoryResponse.categoryList?.forEach {
                    if (currentCategoryItem == null) {
                        if (it.categoryId == categoryIdentifier) {
                            setupWithCategory(it)
                        } else {
                            val address = it.childs?.firstOrNull { child -> child.categoryId == categoryIdentifier }
                            if (address != null) {
                                setupWithCategory(it)
                            }
                        }
                    }
                }
            }
            isFavouriteDisplayed = false
            val categoriesLocal = categories
            if (categoriesLocal == null || categoriesLocal.isEmpty()) {
                // Raised when no category matched, or the fetch returned null, so the framework
                // treats the data as unavailable.
                throw LifeCycle.BusinessObjectUnavailableException(Exception("Unable to display category with ID{$categoryIdentifier} because there is no data !"))
            }
            //  Favourites Update
        } else {
            // Favourites mode. Without the web-service flag or a logged-in user, nothing is
            // fetched and favouriteList keeps whatever was passed in the arguments.
            val allEditionIdsFromIntent = mutableListOf<Number>()
            val currentUserPreference = get<UserDatabase>()
            //Get categories list
            var categoryResponse: Categories? = null
            //If there is a user call webservice to get access for his favourites.
            if (retrieveFavouritesFromWebService && currentUserPreference.isUserLoggedIn()) {
                //Get list of favourite for current user on webservice.
                try {
                    categoryResponse =
                        services.getServicesForUserType(accountType).getCategories(true, true)
                    // Only favourites of type edition are kept, each mapped to its linked
                    // eneideEdition identifier.
                    allEditionIdsFromIntent.addAll(WebServicesWrapper.getEpresseServicesInstance()
                        .getFavouriteEditions(true).favourites
                        .filter { it.favouriteType == Favourite.FavouriteType.edition }
                        .map { favourite -> favourite.links.eneideEdition })
                } catch (exception: Exception) {
                    throw LifeCycle.BusinessObjectUnavailableException(exception)
                }
            }

            isFavouriteDisplayed = true

            // Looks up each favourite identifier among the publications of top-level categories
            // and their direct children, keeping the favourites' order. Example: favourite ids
            // [12, 40] with only 12 in the catalogue give favouriteList = [item 12]. Duplicate
            // publication ids across categories keep the last item seen.
            if (allEditionIdsFromIntent.isNotEmpty() && categoryResponse != null) {
                // Add all existing edition identifier to identify current favourite.
                val existingEditionIdentifier = mutableMapOf<Int, PublicationItem>()
                categoryResponse.categoryList?.forEach { category ->
                    category.publications?.forEach { existingEditionIdentifier[it.publicationId] = it }
                    category.childs?.forEach { child ->
                        child.publications?.forEach { existingEditionIdentifier[it.publicationId] = it }
                    }
                }
                val allPublicationItemFromIntent = mutableListOf<PublicationItem>()
                allEditionIdsFromIntent.forEach { editionIdentifier ->
                    val publicationItem: PublicationItem? = existingEditionIdentifier[editionIdentifier.toInt()]
                    if (publicationItem != null) {
                        allPublicationItemFromIntent.add(publicationItem)
                    }
                }
                this.favouriteList = allPublicationItemFromIntent
            }
        }
    }

    /**
     * Resolves the mode before the adapter is built: first from an "epresse" deep link (scheme
     * compared case-insensitively), then from the arguments for anything the link left unset.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View? = super.onCreateView(inflater, container, savedInstanceState)
        viewPager = rootView?.findViewById(R.id.pager)
        appbar = rootView?.findViewById(R.id.appbar)
        favoriteEmptyView = rootView?.findViewById(R.id.noFavoriteLayout)
        favourite = rootView?.findViewById(R.id.favoris)
        customCategory = rootView?.findViewById(R.id.customCategory)
        customCategory?.setOnClickListener(this)

        val intent = activity?.intent
        val data = intent?.data
        var intentUri: Uri? = if (data != null) {
            if ("epresse".equals(data.scheme, true)) {
                intent.data
            } else {
                null
            }
        } else {
            null
        }
        if (intentUri != null) {
            if (DeepLinkType.Category.deepLinkHost.equals(intentUri.host, true)) {
                // A non-numeric last path segment gives null, which lets the arguments below
                // supply the identifier.
                categoryIdentifier = intentUri.lastPathSegment?.toIntOrNull()
            } else if (DeepLinkType.FavouriteTitle.deepLinkHost.equals(intentUri.host, true)) {
                retrieveFavouritesFromWebService = true
            }
            if (!isPremiumKiosk) {
                // Only ever switches the premium flag on; a kiosk already marked premium stays
                // premium.
                isPremiumKiosk = DeepLinkHelper.isPremiumDeepLink(intentUri)
            }
        }
        if (arguments != null) {
            //Get specific category from arguments when not set by deep linking.
            if (categoryIdentifier == null) {
                // Falls back to -1, which selects favourites mode in
                // onRetrieveBusinessObjectsCustom.
                categoryIdentifier = this.arguments?.getInt("categoryIdentifier", -1)
            }
            if (arguments?.containsKey("Favourites") == true) {
                arguments?.getString("Favourites")?.let {
                    this.favouriteList = EpresseSerializer().deserializeList(
                        it,
                        PublicationItem::class.java
                    ).toMutableList()
                }
                //Add my favourites Tag
                categoryName = EneideKioskFragment.CategoryGradient.favoris.name
            } else {
                // Overwrites any flag set by the deep link: the web service is used exactly when
                // no category identifier was found.
                retrieveFavouritesFromWebService = categoryIdentifier == -1
            }
        }
        // Starts empty and is filled by displayCategories; child fragments are hosted by this
        // fragment's childFragmentManager.
        fragmentPagerAdapter = CategoryPagerAdapter(
            childFragmentManager,
            isPremiumKiosk,
            resources.getString(R.string.home_favourites)
        )
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        context?.let {
            toolbar.setTitleTextColor(ContextCompat.getColor(it, R.color.white))
        }
        //Setup pager data
        viewPager?.adapter = fragmentPagerAdapter
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
            }
        })

        //Setup tabs with pager.
        val tabLayout: TabLayout? = rootView?.findViewById(R.id.tabs)
        tabLayout?.setupWithViewPager(viewPager)

        // The restored index is applied only later, by displayCategories, once the adapter has its
        // pages.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("currentPosition", 0)
        }
        return rootView
    }

    /**
     * Detaches pending layout callbacks so that none fires against the destroyed app bar.
     */
    override fun onDestroyView() {
        for (layoutObserver in layoutObservers) {
            layoutObserver.removeObserver()
        }
        layoutObservers.clear()
        super.onDestroyView()
    }

    override fun onSynchronizeDisplayObjects() {
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        displayCategories()
    }

    /**
     * In category mode, the adapter receives the tabs. In favourites mode with items, it receives
     * one favourites tab and the customise button is shown; with none, only the empty view is
     * shown and the adapter keeps its previous content.
     */
    fun displayCategories() {
        if (!isFavouriteDisplayed) {
            fragmentPagerAdapter?.updateCategorySections(categories)
        } else {
            if (!favouriteList.isNullOrEmpty()) {
                fragmentPagerAdapter?.updateFavouritesSections(favouriteList)
                customCategory?.visibility = View.VISIBLE
                favoriteEmptyView?.visibility = View.GONE
            } else {
                favoriteEmptyView?.visibility = View.VISIBLE
            }
        }

        //Send Batch Analytics Event
        val categoryLabel = currentCategoryItem?.name ?: getString(R.string.my_favourites_title)
        // The screen name is the fixed "categorie" value when a category is shown; otherwise it is
        // the favourites label itself.
        EpresseApplication.getBatchAnalyticsSender().sendOpenScreenEvent(
            if (currentCategoryItem?.name != null) {
                AnalyticsScreenName.categorie.name
            } else {
                categoryLabel
            }, null
        )
        EpresseApplication.getBatchAnalyticsSender().logEvent(
            BatchEventName.ouverture_categorie.name,
            categoryLabel,
            null
        )

        //Setup app bar toolbar data
        epresseActivity.supportActionBar?.setTitle(categoryLabel)
        toolbar.title = categoryLabel

        // Needed after either update call, because the adapter only changes its lists and does not
        // notify the pager itself.
        fragmentPagerAdapter?.notifyDataSetChanged()
        viewPager?.setCurrentItem(currentPosition)
        favourite?.setOnClickListener(this)
    }

    /**
     * When isFragmentInitialized is true, this repeats the background and display steps that
     * otherwise follow from the retrieval callbacks, so a restarted fragment redraws with the data
     * it already holds.
     */
    override fun onStart() {
        super.onStart()
        if (isFragmentInitialized) {
            layoutObservers.add(SmartLayoutObserver(appbar) {
                activity?.let { currentActivity ->
                    categoryBackgroundDrawable = createGradientCategoryDrawableWithPattern(currentActivity)
                }
                appbar?.background =
                    categoryBackgroundDrawable ?: EneideKioskFragment.CategoryGradient.unknownCategory.getTitleGradientDrawable()
                // Self-removal makes each registration run once, on the first layout pass after it
                // is added.
                layoutObservers.remove(it)
            })
            displayCategories()
        }
    }

    /**
     * Stores the pager's current item so onCreateView can restore the tab after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewPager?.let { outState.putInt("currentPosition", it.currentItem) }
    }

    /**
     * Defers the background until the app bar has a measured height, which
     * createGradientCategoryDrawableWithPattern needs in order to crop the pattern.
     */
    override fun onRetrieveBusinessObjectsDone() {
        layoutObservers.add(SmartLayoutObserver(appbar) {
            activity?.let { currentActivity ->
                categoryBackgroundDrawable = createGradientCategoryDrawableWithPattern(currentActivity)
            }
            appbar?.background =
                categoryBackgroundDrawable ?: EneideKioskFragment.CategoryGradient.unknownCategory.getTitleGradientDrawable()
            layoutObservers.remove(it)
        })
    }

    /**
     * Chooses the gradient with premium taking precedence over favourites, then unknownCategory.
     * For premium or favourites, a pattern bitmap is layered on top, cropped from its top edge to
     * at most the app bar height. Example: a 1080×600 pattern under a 168 px app bar is cut to
     * 1080×168, and under an 800 px app bar it is kept at 600. If the pattern is not a
     * BitmapDrawable or there is no app bar, the plain gradient is returned.
     */
    fun createGradientCategoryDrawableWithPattern(activity: Activity?): Drawable? {
        //Get static gradient drawable from category.
        val gradientDrawable = when {
            isPremiumKiosk -> EneideKioskFragment.CategoryGradient.orange.getTitleGradientDrawable()
            isFavouriteDisplayed -> EneideKioskFragment.CategoryGradient.favoris.getTitleGradientDrawable()
            else -> EneideKioskFragment.CategoryGradient.unknownCategory.getTitleGradientDrawable()
        }
        if (isPremiumKiosk || isFavouriteDisplayed) {
            val patternDrawableBackground =
                activity?.let { ContextCompat.getDrawable(it, R.drawable.pattern_color) }
            val localAppBar = appbar
            if (localAppBar != null && patternDrawableBackground is BitmapDrawable) {
                val patternBitmap = patternDrawableBackground.bitmap
                val finalBitmap = Bitmap.createBitmap(
                    patternBitmap,
                    0,
                    0,
                    patternBitmap.width,
                    when {
                        patternBitmap.height > localAppBar.height -> {
                            localAppBar.height
                        }
                        else -> {
                            patternBitmap.height
                        }
                    }
                )
                // Wrapping with resources lets the cropped bitmap be scaled for the screen
                // density.
                val updatedDrawable: Drawable = BitmapDrawable(resources, finalBitmap)
                // Layer order puts the gradient at the bottom and draws the pattern over it.
                return LayerDrawable(arrayOf(gradientDrawable, updatedDrawable))
            }
        }
        return gradientDrawable
    }

    /**
     * Serves either one page per category or a single page for all favourites, chosen by
     * isFavouriteSection. Each page is a new EneideCategoryGridFragment whose arguments carry its
     * data and the premium flag.
     */
    class CategoryPagerAdapter(
        fm: FragmentManager,
        private val isPremiumKiosk: Boolean,
        private val favouriteSectionName: String
    ) : FragmentStatePagerAdapter(fm) {

        private val categorySections: MutableList<CategoryItem> = mutableListOf()
        private val favouriteSections: MutableList<PublicationItem> = mutableListOf()
        private var isFavouriteSection: Boolean = false

        override fun getPageTitle(position: Int): CharSequence {
            // Every favourites page shares the one fixed title passed to the constructor.
            return if (isFavouriteSection) favouriteSectionName else categorySections[position].name
        }

        override fun getCount(): Int {
            return if (isFavouriteSection) 1 else categorySections.size
        }

        override fun getItem(position: Int): Fragment {
            // Declare bundle
            val categoryBundle = Bundle()
            // put current favourite/category to child fragment
            if (isFavouriteSection) {
                // Publication items are passed as a serialized string
                categoryBundle.putString("favourites",
                    EpresseSerializer().serializeList(favouriteSections))
            } else {
                // Each category page receives its own CategoryItem, passed as a Serializable.
                categoryBundle.putSerializable("subCategory", categorySections[position])
            }
            //Put is premium kiosk to child fragment
            categoryBundle.putBoolean("isPremiumKiosk", isPremiumKiosk)
            return EneideCategoryGridFragment().apply {
                arguments = categoryBundle
            }
        }

        /**
         * A null list is ignored, keeping the current pages; otherwise it switches to category
         * mode and clears the favourites.
         */
        fun updateCategorySections(categories: List<CategoryItem>?) {
            if (categories == null) {
                return
            }
            favouriteSections.clear()
            categorySections.clear()
            categorySections.addAll(categories)
            isFavouriteSection = false
        }

        /**
         * Same rule as updateCategorySections: null is ignored, and a non-null list switches to
         * favourites mode and clears the category pages.
         */
        fun updateFavouritesSections(favourites: List<PublicationItem>?) {
            if (favourites != null) {
                categorySections.clear()
                favouriteSections.clear()
                favouriteSections.addAll(favourites)
                isFavouriteSection = true
            }
        }
    }
}
