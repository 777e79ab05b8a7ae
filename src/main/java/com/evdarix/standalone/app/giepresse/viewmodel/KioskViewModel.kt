/*
 * Builds the ordered list of rows for the kiosk home screen and publishes it through
 * `kioskElementList`. `refreshKiosk` starts five IO fetches at once: categories, the "une"
 * carousel slides, the user's favourites, the demo-mode offer and the news first page. It waits
 * for them on the main thread and passes the results to `order`, which assembles `KioskElement`
 * rows and sets the LiveData. Each fetch turns any exception into null. `fromCache` and
 * `favoritesFromCache` decide whether fetches may use cached data, while `isPremiumKiosk` and the
 * stored user decide which calls run. `retryAction` is set to `RefreshKiosk` before loading and
 * cleared only after a successful `order`, so `retry()` can run the refresh again after a failure.
 */
package com.evdarix.standalone.app.giepresse.viewmodel

import android.content.Intent
import android.net.Uri
import android.util.SparseArray

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.app.FullScreenLoadingType
import com.evdarix.standalone.app.giepresse.app.LoadingAndErrorManager
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.evdarix.standalone.app.giepresse.bo.elvavia.Categories
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import com.evdarix.standalone.app.giepresse.db.User
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.fragment.AbstractWebViewFragment
import com.evdarix.standalone.app.giepresse.ws.ElvaviaServicesWrapper
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.app.Smartable
import fr.epresse.android.R
import java.net.UnknownHostException
import java.util.LinkedList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The connectivity listener decides whether a refresh waits for results or reports an error at
 * once. `services` supplies the service set for the current user type. `userDatabase` is read
 * again on every access to `userIdentifiers`.
 */
class KioskViewModel(private val epresseConnectivityListener: EpresseConnectivityListener,
                     private val services: ElvaviaServicesWrapper,
                     private val userDatabase: UserDatabase) : ViewModel(), EpresseViewModel {

    override val loadingManager = LoadingAndErrorManager()
    override var retryAction: ViewModelAction? = null

    /**
     * Each access reads the database again, so the many calls inside `order` each see the user as
     * stored at that moment.
     */
    val userIdentifiers: User?
        get() = userDatabase.getUser()

    /**
     * Falls back to `UserType.OTHER` when no user is stored, so the derived premium and demo
     * checks always have a value.
     */
    val userType
        get() = userIdentifiers?.userType ?: UserType.OTHER

    val userTypeForWebServiceCalls
        get() = WebServicesWrapper.getUserTypeForWebServiceCalls(isPremiumKiosk, userType)

    /**
     * Demo mode means a premium kiosk viewed by a user who is not premium. `getPenelopeOfferAsync`
     * fetches its offer only in this case.
     */
    val isKioskInDemoMode
        get() = isPremiumKiosk && !userType.isPremiumUser()

    var isPremiumKiosk: Boolean = false
    /**
     * Read only by `order`: the `NO_FAVOURITES` row appears only once this reaches 3.
     */
    var sessionCount = 0

    /**
     * The private mutable backing for `kioskElementList`. Inside `order`, a local list with the
     * same name shadows it, so the final assignment has to use `this.kioskElements`.
     */
    private val kioskElements = MutableLiveData<ArrayList<KioskElement>>()
    /**
     * Passed as the cache flag to every fetch. The favourites fetch uses its cache only when both
     * this and `favoritesFromCache` are true.
     */
    var fromCache: Boolean = true
    var favoritesFromCache: Boolean = true

    val kioskElementList: LiveData<ArrayList<KioskElement>>
        get() = kioskElements

    /**
     * Acts only on `RefreshKiosk`; any other or null `retryAction` is ignored. The refresh runs
     * again with the full-screen loader.
     */
    override fun retry() {
        retryAction?.let {
            if (it == RefreshKiosk) {
                refreshKiosk()
            }
        }
    }

    /**
     * Returns false when no user is stored, and also when the stored user lacks valid identifiers.
     */
    fun isUserLoggedIn(): Boolean {
        return userIdentifiers?.hasValidIdentifiers() ?: false
    }

    // ----------------------------------------
    // Data retrieving
    // ----------------------------------------

    fun getPenelopeOfferAsync(): Deferred<Offer?> {
        // Runs in `GlobalScope` on the IO dispatcher. A null result covers both "not in demo mode"
        // and a failed call, and `order` accepts either.
        return GlobalScope.async(Dispatchers.IO) {
            try {
                if (isPremiumKiosk && isKioskInDemoMode) {
                    WebServicesWrapper.getEpresseServicesInstance().retrievePenelopeOffer(fromCache)
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    fun getCategoriesAsync(): Deferred<Categories?> {
        return GlobalScope.async(Dispatchers.IO) {
            try {
                // On failure the error is logged at warn level, reported, and turned into null. A
                // null here makes `order` report an error instead of building the list.
                services.getServicesForUserType(userTypeForWebServiceCalls).getCategories(true, false, fromCache)
            } catch (e: Exception) {
                if (Smartable.log.isWarnEnabled) {
                    Smartable.log.warn("Unable to get categories", e)
                }
                (ActivityController.getInstance().exceptionHandler as? EpresseApplication.EpresseExceptionHandler)?.reportIssueIfNecessary(true, Exception("Unable to get categories", e))
                null
            }
        }
    }

    fun getNewsFirstPageAsync(): Deferred<NewsFirstPage?> {
        return GlobalScope.async(Dispatchers.IO) {
            try {
                // A null result here does not stop `order`: the `NEWS_FIRST_PAGE` row is still
                // added, with a null payload.
                services.getServicesForUserType(userTypeForWebServiceCalls).getNewsFirstPage(useCache = fromCache)
            } catch (e: Exception) {
                if (Smartable.log.isWarnEnabled) {
                    Smartable.log.warn("Unable to get news first page", e)
                }
                (ActivityController.getInstance().exceptionHandler as? EpresseApplication.EpresseExceptionHandler)?.reportIssueIfNecessary(true, Exception("Unable to get news first page", e))
                null
            }
        }
    }

    fun getEpresseFavouriteIdsAsync(): Deferred<Favourites?> {
        return GlobalScope.async(Dispatchers.IO) {
            try {
                // Only a non-premium kiosk with a logged-in user fetches favourites. Everyone else
                // gets an empty `Favourites`, not null, so `order` still builds the list. Null
                // comes only from an exception.
                if (!isPremiumKiosk && isUserLoggedIn()) {
                    val epresseEditionAndFavourites = WebServicesWrapper.getEpresseServicesInstance(userTypeForWebServiceCalls).getAllFavourite(favoritesFromCache && fromCache).favourites
                    val favouritesIds = ArrayList<Int>()
                    val categoriesIds = ArrayList<Int>()
                    // Edition-type favourites supply publication ids, and category-type favourites
                    // supply the user's category order, both kept in the order the service
                    // returned them.
                    favouritesIds.addAll(epresseEditionAndFavourites.filter { it.favouriteType == FavouriteRequest.Favourite.FavouriteType.edition }.map { it.links.eneideEdition })
                    categoriesIds.addAll(epresseEditionAndFavourites.filter { it.favouriteType == FavouriteRequest.Favourite.FavouriteType.category }.map { it.links.eneideCategory })
                    Favourites(favouritePublications = favouritesIds, categoriesOrder = categoriesIds)
                } else {
                    Favourites()
                }
            } catch (e: Exception) {
                (ActivityController.getInstance().exceptionHandler as? EpresseApplication.EpresseExceptionHandler)?.reportIssueIfNecessary(true, Exception("Unable to get user favourites", e))
                null
            }
        }
    }

    fun getEpresseCarouselsAsync(): Deferred<SparseArray<ArrayList<Slide>>?> {
        return GlobalScope.async(Dispatchers.IO) {
            try {
                // The user id is sent only when the stored identifiers are valid; otherwise the
                // carousel calls get null.
                val idUser = userIdentifiers?.takeIf { it.hasValidIdentifiers() }?.epresseId
                val carouselsResult = WebServicesWrapper.getEpresseServicesInstance(userTypeForWebServiceCalls).getCarousels(fromCache, idUser)
                // Only the carousel with slug "une" is used, and its absence yields null. `order`
                // reads the keys of the returned SparseArray as insertion positions in the row
                // list.
                carouselsResult.getCarouselBySlug("une")?.let {
                    val carouselId = it.id
                    WebServicesWrapper.getEpresseServicesInstance(userTypeForWebServiceCalls).getSlides(fromCache, carouselId, idUser).getSortedSlides()
                }
            } catch (e: Exception) {
                // "silently" fails
                null
            }
        }
    }

    // ----------------------------------------
    // UI building logic
    // ----------------------------------------

    fun refreshKiosk(displayFullScreenLoading: Boolean = true) {
        // All five fetches start here, before the connectivity check, and run concurrently.
        // Awaiting them one after another below therefore takes about as long as the slowest
        // fetch.
        val categoriesAsync = getCategoriesAsync()
        val epresseCarouselsAsync = getEpresseCarouselsAsync()
        val epresseFavouriteIdsAsync = getEpresseFavouriteIdsAsync()
        val penelopeOfferAsync = getPenelopeOfferAsync()
        val newsFirstPageAsync = getNewsFirstPageAsync()
        // Set before the connectivity check so that the offline error path can also be retried.
        retryAction = RefreshKiosk
        if (epresseConnectivityListener.hasConnectivity()) {
            if (displayFullScreenLoading) {
                // With `displayFullScreenLoading` false no loader is shown, but completion and
                // errors are still reported with `FullScreenLoadingType`.
                loadingManager.updateLoadingState(loadingFeedbackType = FullScreenLoadingType)
            }
            // Awaiting on the Main dispatcher makes `order` run on the main thread, where it can
            // assign the LiveData value directly.
            GlobalScope.launch(Dispatchers.Main) {
                val categories = categoriesAsync.await()
                val favourites = epresseFavouriteIdsAsync.await()
                val epresseCarouselSlidesBySize = epresseCarouselsAsync.await()
                val penelopeOffer = penelopeOfferAsync.await()
                val newsFirstPage = newsFirstPageAsync.await()
                order(categories, favourites, epresseCarouselSlidesBySize, penelopeOffer, newsFirstPage)
            }
        } else {
            // Offline is reported as an `UnknownHostException` without waiting for the fetches.
            loadingManager.notifyError(originException = UnknownHostException(), loadingFeedbackType = FullScreenLoadingType)
        }
    }

    /**
     * Needs non-null categories and favourites; carousels, offer and news page may each be null.
     * On success it replaces the whole list; otherwise it reports an error.
     */
    fun order(categories: Categories?, favourites: Favourites?, epresseCarouselsBySize: SparseArray<ArrayList<Slide>>?, penelopeOffer: Offer?, newsFirstPage: NewsFirstPage?) {
        if (categories != null && favourites != null) {

            val kioskElements = ArrayList<KioskElement>()

            // The title row always sits at index 0; the later position arithmetic relies on this.
            kioskElements.add(KioskElement(KioskElementType.KIOSK_TITLE, penelopeOffer = penelopeOffer))

            // Maps publication id to publication across top-level categories and their direct
            // children. A repeated id keeps its first position but takes the later object.
            val publicationsMapping = LinkedHashMap<Int, PublicationItem?>()

            categories.categoryList?.forEach { category ->
                category.publications?.forEach { publication -> publicationsMapping[publication.publicationId] = publication }
                category.childs?.forEach { child -> child.publications?.forEach { publication -> publicationsMapping[publication.publicationId] = publication } }
            }

            val favouritePublications = ArrayList<PublicationItem>()
            val favouriteTitles = ArrayList<String>()
            // Favourite rows follow the order of the favourite ids; ids that match no known
            // publication are skipped.
            favourites.favouritePublications?.forEach {
                if (publicationsMapping.containsKey(it)) {
                    publicationsMapping[it]?.let { ptitle ->
                        favouritePublications.add(ptitle)
                        favouriteTitles.add(ptitle.publicationTitle)
                    }
                }
            }

            if (!isPremiumKiosk && isUserLoggedIn()) {
                // The analytics tag collection receives the matched favourite titles only for
                // non-premium logged-in users, the same condition as the favourites fetch.
                EpresseApplication.getBatchAnalyticsSender().updateValuesInTagCollection(EpresseApplication.BatchTagName.favoris_titres.name, favouriteTitles)
            }

            // A logged-in user with matches gets `FAVOURITES`. A logged-in user on a non-premium
            // kiosk with no matches and `sessionCount` of at least 3 gets `NO_FAVOURITES`. Anyone
            // else gets neither row.
            if (isUserLoggedIn() && favouritePublications.size > 0) {
                kioskElements.add(KioskElement(KioskElementType.FAVOURITES, favourites = favouritePublications))
            } else if (isUserLoggedIn() && favouritePublications.size == 0 && sessionCount >= 3 && !isPremiumKiosk) {
                kioskElements.add(KioskElement(KioskElementType.NO_FAVOURITES))
            }

            var otherCategories: List<CategoryItem>? = null

            // Called after `publicationsMapping` is built, so favourites were resolved against the
            // category lists as they were before this call.
            categories.removeNonMainPublications()

            val categoryItemOrderedList = LinkedHashSet<CategoryItem>()
            // A premium kiosk keeps the server order. Otherwise the user's ordered categories come
            // first, then the rest in server order. For example, server [1,2,3] with user order
            // [3,9] gives [3,1,2], and 9 is ignored.
            if (isPremiumKiosk) {
                categories.categoryList?.let { categoryItemOrderedList.addAll(it) }
            } else {
                val categoryItemsMapping = LinkedHashMap<Int, CategoryItem>()
                categories.categoryList?.forEach {
                    categoryItemsMapping[it.categoryId] = it
                }
                favourites.categoriesOrder?.forEach {
                    categoryItemsMapping[it]?.let { item ->
                        categoryItemOrderedList.add(item)
                    }
                    // Removing the id stops `addAll` below from adding the same category a second
                    // time.
                    categoryItemsMapping.remove(it)
                }
                categoryItemOrderedList.addAll(categoryItemsMapping.values)
            }

            val categoryItems = ArrayList<CategoryItem>()
            categoryItemOrderedList.forEach {
                // A category is dropped when neither it nor any direct child has publications.
                if (categoryHasPublications(it)) {
                    categoryItems.add(it)
                }
            }

            // The first four categories get their own rows, in the order built above.
            categoryItems.take(4).forEach { kioskElements.add(KioskElement(KioskElementType.CATEGORY_ITEM, categoryItem = it)) }

            if (categoryItems.size > 4) {
                // Holds the full list; the sublist from index 4 is taken when the rows are added.
                otherCategories = categoryItems
            }

            // Captured before the phylactery and other-categories rows are added. For example,
            // title, `FAVOURITES` and four categories give 6, which sizes the carousel insertion
            // limit below.
            val kioskElementSize = kioskElements.size

            // Categories beyond the first four are grouped under a phylactery
            otherCategories?.let {
                kioskElements.add(KioskElement(KioskElementType.CATEGORY_PHYLACTERY, categoryPhylactery = R.string.home_others_categories))
                kioskElements.add(KioskElement(KioskElementType.OTHER_CATEGORIES, otherCategories = it.subList(4, it.size)))
            }

            // -1 when there is no carousel data, which skips insertion.
            val carouselsCount = epresseCarouselsBySize?.size() ?: -1
            if (carouselsCount > 0 && kioskElementSize > 0) {
                var i = kioskElements.size
                val breakpointsInserted = LinkedList<Int>()
                var numberOfItemsInserted = 0
                // Walks from the current list size down to -1, looking each value up as a
                // SparseArray key. Inserting at the highest positions first keeps the lower
                // positions pointing at the same rows. At most `kioskElementSize + 1` rows are
                // inserted.
                while (i >= -1 && numberOfItemsInserted <= kioskElementSize) {
                    epresseCarouselsBySize?.get(i)?.let { carousel ->
                        if (carousel.size > 0) {
                            // A key holding more than one slide becomes a `CAROUSEL` row; a key
                            // holding exactly one slide becomes a `SIMPLE_CAROUSEL` row.
                            if (carousel.size > 1) {
                                if (i == -1) {
                                    var j = 0
                                    while (breakpointsInserted.size > 0 && carousel.size > j && numberOfItemsInserted <= kioskElementSize) {
                                        val pos = breakpointsInserted.last()
                                        val slide = carousel[j]
                                        breakpointsInserted.removeLast()
                                        kioskElements.add(pos, KioskElement(KioskElementType.SIMPLE_CAROUSEL, simpleCarousel = slide))
                                        numberOfItemsInserted++
                                        j++
                                    }
                                } else if (numberOfItemsInserted <= kioskElementSize) {
                                    // Slides of type `unknown` are dropped, and the `CAROUSEL` row
                                    // is added only if any slides remain.
                                    val filteredCarousel = ArrayList<Slide>()
                                    carousel.forEach { slide ->
                                        if (slide.type != Slide.Type.unknown) {
                                            filteredCarousel.add(slide)
                                        }
                                    }
                                    if (filteredCarousel.size > 0) {
                                        kioskElements.add(i, KioskElement(KioskElementType.CAROUSEL, carousel = filteredCarousel))
                                        numberOfItemsInserted++
                                        if (breakpointsInserted.size > 0) {
                                            breakpointsInserted.removeLast()
                                        }
                                    }
                                }
                            } else {
                                if (numberOfItemsInserted <= kioskElementSize) {
                                    // For a non-negative key the row is inserted at that key, as
                                    // with the multi-slide case.
                                    val hole = if (i != -1) i else if (breakpointsInserted.size > 0) breakpointsInserted.last() else -1
                                    if (hole != -1) {
                                        val slide = carousel[0]
                                        if (breakpointsInserted.size > 0) {
                                            breakpointsInserted.removeLast()
                                        }
                                        kioskElements.add(hole, KioskElement(KioskElementType.SIMPLE_CAROUSEL, simpleCarousel = slide))
                                        numberOfItemsInserted++
                                    }
                                }
                            }
                        }
                    }
                    i--
                }
            }

            // Add news first page

            val pos = when (kioskElements.getOrNull(1)?.kioskElementType) {
                KioskElementType.SIMPLE_CAROUSEL, KioskElementType.CAROUSEL -> 2
                else -> 1
            }

            kioskElements.add(pos, KioskElement(KioskElementType.NEWS_FIRST_PAGE, newsFirstPage = newsFirstPage))

            // Assigning `value` must happen on the main thread; `refreshKiosk` calls `order` from
            // a Main-dispatcher coroutine.
            this.kioskElements.value = kioskElements

            loadingManager.updateLoadingState(FullScreenLoadingType, false)
            // Cleared only on success, so a failed build leaves `RefreshKiosk` in place for
            // `retry()`.
            retryAction = null
        } else {
            // When categories or favourites are null, the previous list stays published and
            // `retryAction` is still `RefreshKiosk`.
            loadingManager.notifyError(originException = Exception("Unable to get categories ($categories) or favourites ($favourites)."), loadingFeedbackType = FullScreenLoadingType)
        }
    }

    /**
     * Looks only one level down: publications held by grandchildren do not count.
     */
    fun categoryHasPublications(categoryItem: CategoryItem): Boolean {
        if (!categoryItem.publications.isNullOrEmpty()) {
            return true
        } else {
            categoryItem.childs?.forEach {
                if (!it.publications.isNullOrEmpty()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * The defaults are empty lists. `order` also treats null lists as empty through safe calls.
     */
    data class Favourites(val favouritePublications: List<Int>? = emptyList(), val categoriesOrder: List<Int>? = emptyList())

    enum class KioskElementType {
        KIOSK_TITLE,
        FAVOURITES,
        NO_FAVOURITES,
        CAROUSEL,
        SIMPLE_CAROUSEL,
        CATEGORY_ITEM,
        CATEGORY_PHYLACTERY,
        OTHER_CATEGORIES,
        NEWS_FIRST_PAGE
    }

    /**
     * Each row sets only the payload field that matches its type; all other fields stay null.
     */
    data class KioskElement(val kioskElementType: KioskElementType,
                            val favourites: List<PublicationItem>? = null,
                            val carousel: List<Slide>? = null,
                            val simpleCarousel: Slide? = null,
                            val categoryItem: CategoryItem? = null,
                            val categoryPhylactery: Int? = null,
                            val otherCategories: List<CategoryItem>? = null,
                            val penelopeOffer: Offer? = null,
                            val newsFirstPage: NewsFirstPage? = null)

    /**
     * Returns null unless the stored user has valid identifiers. A null offer or `buyUrl` still
     * produces a URI, built from the user's `epresseId` and a null URL. The intent opens that URI
     * with `ACTION_VIEW`.
     */
    fun getPurchaseFlowIntent(offer: Offer?): Intent? {
        return userIdentifiers?.takeIf { it.hasValidIdentifiers() }?.let { user ->
            val sasUri = AbstractWebViewFragment.getSASUri(user.epresseId, offer?.supplement?.buyUrl)
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("The user want to purchase the offer, we will open this url in the external browser : $sasUri")
            }
            Intent(Intent.ACTION_VIEW, Uri.parse(sasUri))
        }
    }
}
