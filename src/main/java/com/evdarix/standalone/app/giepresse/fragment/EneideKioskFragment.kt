/*
 * Shows the kiosk screen as a vertically scrolling list built from the kiosk elements published by
 * KioskViewModel. onViewCreated wires the swipe layout, recycler view and adapter, starts
 * observing the view model's element list and triggers the first refresh. Every emission then
 * flows through onChanged into updateWrappers, which turns each element into a recycler wrapper
 * and hands the list to the adapter for diffing. Local broadcasts are turned into navigation,
 * purchase or refresh actions, and favourites and user-identifier token broadcasts re-run the
 * kiosk refresh. The nested CategoryGradient enum maps category identifiers to two-colour
 * gradients.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evdarix.standalone.app.giepresse.AuthenticationActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.EpresseApplication.AnalyticsScreenName
import com.evdarix.standalone.app.giepresse.EpresseApplication.AzMEEventName
import com.evdarix.standalone.app.giepresse.MainActivity
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender
import com.evdarix.standalone.app.giepresse.app.TokenKind
import com.evdarix.standalone.app.giepresse.app.getCurrentSessionCount
import com.evdarix.standalone.app.giepresse.app.getUserOfferType
import com.evdarix.standalone.app.giepresse.app.premiumKioskOpened
import com.evdarix.standalone.app.giepresse.app.premiumKioskOpenedAtLeastOneTime
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskRecyclerAdapter
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CarouselCategoryWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CarouselImageWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CarouselMagazineWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CarouselPagerWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CarouselPromotionWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CarouselTitleWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CategoryPhylacteryWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.CleanableView
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.EneideCategoriesWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.EneideCategoryWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.FavouritesListWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.KioskTitleWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.NewsFirstPageCategoryWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.NoFavouritesWrapper
import com.evdarix.standalone.app.giepresse.recycler.KioskItemDecoration
import com.evdarix.standalone.app.giepresse.tools.EpresseSerializer
import com.evdarix.standalone.app.giepresse.viewmodel.EpresseViewModel
import com.evdarix.standalone.app.giepresse.viewmodel.KioskViewModel
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import fr.epresse.android.R

import kotlinx.android.synthetic.main.kiosk_fragment.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.dip
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject

/**
 * Fragment that is at once the swipe-refresh listener, the observer of the kiosk element list and
 * the analytics provider for the screen; penelopeOffer and viewToClean are state shared between
 * wrapper building, broadcast handling and view teardown.
 */
@AnalyticsLogger.AnalyticsEnabledLoggerAnnotation
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.kiosk_fragment)
class EneideKioskFragment : EpresseViewModelFragment(), SwipeRefreshLayout.OnRefreshListener, Observer<ArrayList<KioskViewModel.KioskElement>>,
    EpresseAnalyticsSender.AsyncAnalyticsRetriever {

    companion object

    /**
     * Injected view model; its fromCache and favoritesFromCache flags are set to false right
     * before refreshes that must not reuse cached data.
     */
    val viewModel: KioskViewModel by inject()

    private var adapter: EneideKioskRecyclerAdapter? = null

    /**
     * Offer taken from the last KIOSK_TITLE element seen in updateWrappers. It is only overwritten
     * when such an element arrives, so a list without one keeps the previous value, and the
     * startPremiumSubscription action shows an error dialog while it is null.
     */
    private var penelopeOffer: Offer? = null

    /**
     * Button leading to the library; shown only while a user is logged in, and its visibility is
     * recomputed after a user-identifier change.
     */
    private var goToPurchases: View? = null

    /**
     * Views holding Runnables, passed by reference to the carousel pager and other-categories
     * wrappers; onDestroyView calls clean on each of them and empties the list.
     */
    private val viewToClean = ArrayList<CleanableView>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Configuring the layout for the Swip to Refresh action
        swipeLayout.setOnRefreshListener(this)
        swipeLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        // Configuring the layout for the RecyclerView
        recyclerView.setHasFixedSize(true)
        // A vertical, non-reversed linear layout despite the variable name; each kiosk section is
        // one row of the list.
        val gridLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(KioskItemDecoration(resources.getDimension(R.dimen.paddingSmall), resources.getDimension(R.dimen.kiosk_padding_category_item)))

        // The adapter is only created when an activity is attached; otherwise it stays null and
        // the null-checked calls below and in updateWrappers do nothing.
        activity?.let {
            adapter = EneideKioskRecyclerAdapter(it)
        }
        // The identity hash of this instance, as a string, is set as the adapter's intent category
        // and is also added as a category to the broadcast filter in getIntentFilter, so both
        // sides use the same per-instance value.
        val broadCastCategory: String? = System.identityHashCode(this).toString()
        adapter?.intentFilterCategory = broadCastCategory
        recyclerView.adapter = adapter

        // These inputs are set before observation and the first refresh so that refresh runs with
        // them.
        viewModel.sessionCount = preferences.getCurrentSessionCount()
        viewModel.isPremiumKiosk = isPremiumKiosk

        // The fragment is both lifecycle owner and observer, so onChanged receives updates only
        // while the fragment's lifecycle is active.
        viewModel.kioskElementList.observe(this, this)

        // Initial load with forceRefresh true; the swipe gesture passes false and the
        // forceRefreshScreen broadcast passes true.
        viewModel.refreshKiosk(true)

        goToPurchases = view.findViewById(R.id.goToPurchases)
        val userDatabase = getKoin().get<UserDatabase>()
        goToPurchases?.visibility = if (userDatabase.isUserLoggedIn()) View.VISIBLE else View.GONE
        goToPurchases?.setOnClickListener {
            // Asks the root navigation to switch to the library tab, identified by its navigation
            // id in the rootIDExtra extra.
            LocalBroadcastManager.getInstance(it.context).sendBroadcast(
                Intent("goToRootFragmentAction").putExtra(
                    "rootIDExtra", MainActivity.EpresseBottomNavigationHelper.library.navigationId
                )
            )
        }

        updatePremiumContainer(userDatabase)

        val premiumKioskOpenedAtLeastOneTime = preferences.premiumKioskOpenedAtLeastOneTime()

        // The first-open event is sent only for a premium kiosk of a ULYSSES user when the
        // preference says it was never opened before; premiumKioskOpened then records the opening.
        if (isPremiumKiosk && userTypeForWebServiceCalls == UserType.ULYSSES && !premiumKioskOpenedAtLeastOneTime) {
            // This is the first time that the user open Ulysse's kiosk.
            EpresseApplication.getEpresseAnalyticsSender().logEvent(context, AzMEEventName.ulysse_first_open.name, null)
            preferences.premiumKioskOpened()
        }
    }

    /**
     * Called on view creation and again after a user-identifier change; whatever the kiosk kind,
     * it ends by setting a bottom padding of 7.5 dip on the list and hiding the premium container
     * group.
     */
    fun updatePremiumContainer(userDatabase: UserDatabase) {

        if (isPremiumKiosk) {
            userDatabase.isPremiumUserLoggedIn()
        }

        recyclerView?.setPadding(0, 0, 0, requireActivity().dip(7.5f))

        premiumContainerGroup?.visibility = View.GONE

    }

    /**
     * Non-premium kiosks, and premium kiosks for any other user type, report en_kiosque. Premium
     * partners get the partner name built from the activity's offer type, or from an empty string
     * when the fragment is detached.
     */
    override fun getAnalyticsScreenName(): String {
        val prefix = if (isPremiumKiosk) {
            when (userTypeForWebServiceCalls) {
                UserType.ULYSSES -> AnalyticsScreenName.orange_kiosque.name
                UserType.PENELOPE -> AnalyticsScreenName.premium_kiosque.name
                UserType.PREMIUM_PARTNER -> activity?.let {
                    AnalyticsScreenName.partnerName_kiosque.name(it.getUserOfferType())
                } ?: AnalyticsScreenName.partnerName_kiosque.name("")
                else -> AnalyticsScreenName.en_kiosque.name
            }
        } else {
            AnalyticsScreenName.en_kiosque.name
        }
        return prefix
    }

    /**
     * Returns null when detached, otherwise a bundle with the user's offer type under "typeOffre".
     */
    override fun getAnalyticsExtraInfo(): Bundle? {
        val activity = activity ?: return null
        return Bundle().apply {
            putString("typeOffre", activity.getUserOfferType())
        }
    }

    /**
     * Rebuilds the whole wrapper list in the order the view model emitted the elements and lets
     * the adapter's DiffUtil work out the changes. An element whose payload for its type is null
     * adds nothing, so the result can be shorter than the input; a null input gives an empty list,
     * which is still passed to the adapter. Example: [KIOSK_TITLE, FAVOURITES with null
     * favourites, CAROUSEL with 3 slides] gives two wrappers, the title then the pager.
     */
    fun updateWrappers(adapterData: ArrayList<KioskViewModel.KioskElement>?) {
        val diffUtilWrappers = ArrayList<DiffUtilSmartRecyclerViewWrapper<*>>()

        adapterData?.forEach {

            when (it.kioskElementType) {
                KioskViewModel.KioskElementType.KIOSK_TITLE -> {
                    // The title wrapper reads the user type and demo-mode flag from the view model
                    // at build time.
                    diffUtilWrappers.add(KioskTitleWrapper(viewModel.userTypeForWebServiceCalls, viewModel.isKioskInDemoMode))
                    penelopeOffer = it.penelopeOffer
                }

                KioskViewModel.KioskElementType.FAVOURITES -> {
                    it.favourites?.let { list -> diffUtilWrappers.add(FavouritesListWrapper(list)) }
                }

                KioskViewModel.KioskElementType.NO_FAVOURITES -> diffUtilWrappers.add(NoFavouritesWrapper())

                KioskViewModel.KioskElementType.CAROUSEL -> {
                    it.carousel?.let { list -> diffUtilWrappers.add(CarouselPagerWrapper(list, viewToClean)) }
                }
                KioskViewModel.KioskElementType.SIMPLE_CAROUSEL -> {
                    // Null when the slide is missing or of unknown type, in which case the row is
                    // dropped.
                    val wrapper = createWrapperForSlide(it.simpleCarousel)
                    wrapper?.let { w -> diffUtilWrappers.add(w) }
                }

                KioskViewModel.KioskElementType.CATEGORY_ITEM -> {
                    it.categoryItem?.let { item -> diffUtilWrappers.add(EneideCategoryWrapper(item)) }
                }

                KioskViewModel.KioskElementType.CATEGORY_PHYLACTERY -> {
                    it.categoryPhylactery?.let { phylactery ->
                        diffUtilWrappers.add(CategoryPhylacteryWrapper(phylactery))
                    }
                }

                KioskViewModel.KioskElementType.OTHER_CATEGORIES -> {
                    it.otherCategories?.let { list ->
                        diffUtilWrappers.add(EneideCategoriesWrapper(list, isPremiumKiosk, viewToClean))
                    }
                }

                KioskViewModel.KioskElementType.NEWS_FIRST_PAGE -> {
                    it.newsFirstPage?.let { list ->
                        diffUtilWrappers.add(NewsFirstPageCategoryWrapper(list))
                    }
                }
            }
        }

        adapter?.setWrappersForDiffUtil(diffUtilWrappers)
    }

    /**
     * Listens to the favourites and user identifiers changes, and to the kiosk's navigation actions.
     */
    override fun getBroadcastListener(): AppPublics.BroadcastListener =
        object : AppPublics.BroadcastListener {

            override fun onReceive(intent: Intent) {

                // Favourites change: refresh without forcing but bypassing cached favourites; the
                // spinner is shown here because no gesture started it.
                if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.Favorites)) {
                    viewModel.favoritesFromCache = false
                    swipeLayout.isRefreshing = true
                    viewModel.refreshKiosk(false)
                } else if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.UserIdentifiers)) {
                    if (Smartable.log.isDebugEnabled) {
                        Smartable.log.debug("Received an intent due to user identifiers change !")
                    }

                    // Slightly delay the call
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(500L * 2)
                        viewModel.fromCache = false
                        viewModel.favoritesFromCache = false
                        activity?.let {
                            if (it.isFinishing == false) {
                                it.invalidateOptionsMenu()
                            }
                        }
                        viewModel.refreshKiosk(false)

                        val userDatabase = getKoin().get<UserDatabase>()
                        goToPurchases?.visibility = if (userDatabase.isUserLoggedIn()) View.VISIBLE else View.GONE

                        activity?.runOnUiThread {
                            updatePremiumContainer(userDatabase)
                        }
                    }
                }

                // Checked for every intent, including the token broadcasts handled above; the
                // action strings match those added in getIntentFilter.
                when (intent.action) {

                    "openTitleScreen" -> {
                        activity?.let {
                            // Missing extras arrive as -1; nothing happens when the fragment is
                            // detached.
                            DeepLinkHelper.openTitleScreen(
                                it,
                                intent.getIntExtra("titleIdentifier", -1),
                                intent.getIntExtra("issueId", -1),
                                isPremiumKiosk = isPremiumKiosk
                            )
                        } ?: return

                    }

                    "openCategoryScreen" -> {
                        activity?.let {
                            // The optional favourites extra is JSON deserialized into publication
                            // items before opening; the Favourites boolean defaults to false.
                            DeepLinkHelper.openCategoryScreen(
                                it,
                                intent.getIntExtra("categoryID", -1),
                                intent.getStringExtra("favourites")?.let { jsonPublications ->
                                    EpresseSerializer().deserializeList(
                                        jsonPublications,
                                        Publications.PublicationItem::class.java
                                    )
                                },
                                isPremiumKiosk = isPremiumKiosk,
                                shouldRetrieveFavourites = intent.getBooleanExtra("Favourites", false) // Whether the category was opened from the favourites part of the kiosk
                            )
                        } ?: return

                    }

                    "openLink" -> {
                        // A missing or blank link is ignored.
                        val linkUrl = intent.getStringExtra("link") ?: return

                        if (linkUrl.isNotBlank()) {
                            activity?.let {
                                DeepLinkHelper.handleDeepLink(it, linkUrl, isPremiumKiosk = isPremiumKiosk)
                            } ?: return

                        }
                    }

                    "startPremiumSubscription" -> {
                        // Nothing happens when detached or while the activity is finishing.
                        val activity: Activity = activity ?: return

                        if (activity.isFinishing) {
                            return
                        }

                        // Without an offer taken from the title element, an error dialog is shown
                        // instead of the purchase flow.
                        if (penelopeOffer == null) {
                            SweetAlertDialog(activity, 1).apply {
                                setTitle(R.string.error_unable_to_subscribe_to_premium_for_now)
                                setTitleSingleLine(false)
                                setConfirmText(android.R.string.ok)
                                setConfirmClickListener { sDialog -> sDialog.dismiss() }
                                show()
                            }
                            return
                        }

                        // Logged before the login check, so it counts clicks from both logged-in
                        // and anonymous users.
                        EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, AzMEEventName.non_premium_clic_abo.name, null)

                        // Logged-in users go to the purchase flow for the stored offer, skipped if
                        // the view model returns no intent; others get the modal authentication
                        // screen.
                        if (viewModel.isUserLoggedIn()){

                                val intent = viewModel.getPurchaseFlowIntent(penelopeOffer) ?: return
                                startActivity(intent)

                        } else {

                            startActivity(AuthenticationActivity.getModalAuthenticationActivityIntent(activity))

                        }

                    }
                    "forceRefreshScreen" -> {
                        // Same as a pull-to-refresh but forced.
                        onRefresh(true)
                    }
                }
            }

            // Subscribes to the favourites and user-identifier tokens plus the five kiosk actions,
            // and adds this instance's identity-hash category, the same value given to the adapter
            // in onViewCreated.
            override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                EpresseApplication.getTokenKeeper().appendTo(
                    intentFilter, TokenKind.Favorites, TokenKind.UserIdentifiers
                )

                intentFilter.addAction("openTitleScreen")
                intentFilter.addAction("openCategoryScreen")
                intentFilter.addAction("openLink")
                intentFilter.addAction("startPremiumSubscription")
                intentFilter.addAction("forceRefreshScreen")
                intentFilter.addCategory(System.identityHashCode(this@EneideKioskFragment).toString())
                return intentFilter
            }
        }

    /**
     * Each emission rebuilds the wrappers, then stops the spinner and re-enables the gesture.
     */
    override fun onChanged(listOfElements: ArrayList<KioskViewModel.KioskElement>?) {
        updateWrappers(listOfElements)
        swipeLayout.isRefreshing = false
        swipeLayout.setEnabled(true)
    }

    override fun onRefresh() {
        onRefresh(false)
    }

    /**
     * Shared by the swipe gesture (not forced) and the forceRefreshScreen broadcast (forced); both
     * skip the main cache, while favoritesFromCache is left as it is.
     */
    fun onRefresh(forceRefresh: Boolean) {
        swipeLayout.isRefreshing = true
        viewModel.fromCache = false
        viewModel.refreshKiosk(forceRefresh)
    }

    override fun onDestroyView() {

        // Each registered view is cleaned and the list emptied before super.onDestroyView, so a
        // recreated view starts with an empty list and no view is cleaned twice.
        if (viewToClean.size > 0) {
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("We have ${viewToClean.size} views with Runnable to clean")
            }
            viewToClean.forEach {
                it.clean()
            }
            viewToClean.clear()
        }
        super.onDestroyView()
    }

    override fun shouldAnimateLoadingView(): Boolean {
        return true
    }

    override fun getViewModelToConnect(): EpresseViewModel = viewModel

    /**
     * Maps a slide to the wrapper for its type; a null slide or one of type unknown yields null,
     * and the caller then adds nothing. The !! cannot throw, because a null slide already matched
     * the null branch.
     */
    fun createWrapperForSlide(simpleCarousel: Slide?): DiffUtilSmartRecyclerViewWrapper<*>? {

        return when (simpleCarousel?.type) {

            Slide.Type.unknown, null -> null
            Slide.Type.issue -> CarouselTitleWrapper(simpleCarousel!!)
            Slide.Type.image -> CarouselImageWrapper(simpleCarousel!!)
            Slide.Type.promotion -> CarouselPromotionWrapper(simpleCarousel!!)
            Slide.Type.magazine -> CarouselMagazineWrapper(simpleCarousel!!)
            Slide.Type.category -> CarouselCategoryWrapper(simpleCarousel!!)

        }

    }


    /**
     * Each constant holds a display name, a category identifier and start and end colours as hex
     * strings. Identifiers are not unique: 72 is used by presseRegionale and quotidiensRegionaux,
     * and 0 by meilleurDeLActu, favoris and orange.
     */
    enum class CategoryGradient (val categoryName: String, val categoryID: Int, val startColorHexa: String, val endColorHexa: String) {
        actualite("Actualité", 36, "#62a8fd", "#9e80f2"),
        sport("Sport", 2, "#77efd8", "#45b9f1"),
        pressePro("Presse Pro", 71, "#f8bf66", "#f95c81"),
        scienceHistoire("Science - Histoire", 10, "#b6b6f7", "#f4accb"),
        masculin("Masculin", 69, "#889cff", "#9be1d2"),
        feminin("Féminin", 7, "#f387bb", "#a26fed"),
        turf("Turf", 73, "#e6ee9d", "#5cf2b9"),
        economie("Économie", 74, "#5f6be3", "#73bdeb"),
        peopleTV("People - TV", 1, "#fd9786", "#f567db"),
        culture("Culture", 48, "#e5eba3", "#a7da7c"),
        loisirs("Loisirs", 67, "#86cfeb", "#789aec"),
        maison("Maison", 68, "#a2abf0", "#b482d3"),
        autoMoto("Auto-Moto", 47, "#f25656", "#e386af"),
        meilleurDeLActu("Le meilleur de l'actu", 0, "#f26925", "#faa41a"),
        international("International", 94, "#f5515f", "#9f041b"),
        jeunesse("Jeunesse", 9, "#3023ae", "#c86dd7"),
        cuisineVin("Cuisine - Vin", 64, "#889cff", "#76eed8"),
        hiTechJeuxVideo("High-Tech - Jeux vidéo", 66, "#a370ed", "#5cf2b9"),
        newsMags("News Mags", 70, "#3023ae", "#53a0fd"),
        presseRegionale("Presse Régionale", 72, "#e386af", "#5cf2b9"),
        quotidiensNationaux("Quotidiens nationaux", 6, "#f34f5e", "#f567db"),
        quotidiensRegionaux("Quotidiens régionaux", 72, "#a2aaef", "#789aec"),
        /**
         * Empty colour strings make the colour getters fall back to orange's colours.
         */
        favoris("favoris", 0, "",""),
        orange("orange", 0,"#f26925", "#faa41a"),
        unknownCategory("unknown", -1, "#9b9b9b", "#9b9b9b")
        ;


        /**
         * Parses the start colour, falling back to orange.startColorHexa when empty; for favoris
         * this gives #f26925.
         */
        fun getStartColorInt(): Int{
            return startColorHexa.run {
                Color.parseColor(if(startColorHexa.isNotEmpty()) startColorHexa else orange.startColorHexa )
            }
        }
        /**
         * Parses the end colour, falling back to orange.endColorHexa when empty; for favoris this
         * gives #faa41a.
         */
        fun getEndColorInt(): Int{
            return endColorHexa.run {
                Color.parseColor(if(endColorHexa.isNotEmpty())endColorHexa else orange.endColorHexa)
            }
        }

        /**
         * Top-to-bottom gradient from the start to the end colour, e.g. actualite runs from
         * #62a8fd at the top to #9e80f2 at the bottom.
         */
        fun getGradientDrawable(): GradientDrawable{
            val drawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    getStartColorInt(),
                    getEndColorInt()
                )
            )
            return drawable
        }

        /**
         * Diagonal gradient from bottom-left to top-right with the colours swapped, so the end
         * colour sits at the bottom-left corner.
         */
        fun getTitleGradientDrawable(): GradientDrawable{
            val drawable = GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                intArrayOf(
                    getEndColorInt(),
                    getStartColorInt()
                )
            )
            return drawable
        }

        /**
         * Returns the display name, so string conversion shows e.g. "Sport" rather than the
         * constant name.
         */
        override fun toString(): String {
            return categoryName
        }

        companion object {

            /**
             * Returns the first constant in declaration order with the given identifier, or
             * unknownCategory (grey #9b9b9b) for null or unmatched input. Example: 72 gives
             * presseRegionale, never quotidiensRegionaux; 0 gives meilleurDeLActu; 999 gives
             * unknownCategory; -1 matches unknownCategory directly.
             */
            @JvmStatic
            fun getGradientFromID(categoryID: Int?): CategoryGradient {

                return categoryID?.let{
                    CategoryGradient.values().find { categoryID == it.categoryID }
                } ?: CategoryGradient.unknownCategory

            }

        }
    }
}
