/*
 * Builds the row wrappers for a kiosk home list. Each wrapper pairs a business object with a view
 * type (an ordinal of WrapperType) and a layout, and creates a SmartRecyclerAttributes holder that
 * binds the object onto the inflated view. Several holders host their own horizontal list,
 * staggered grid or ViewPager, and they fill those inner adapters with further wrappers built from
 * their business object, so one outer list drives a tree of inner lists. Many clicks do not
 * navigate themselves; they send local broadcasts such as "openCategoryScreen", "openTitleScreen"
 * or "openLink", tagged with the holder's intentFilterCategory so that only receivers registered
 * for that category react. Holders that schedule work on their views add themselves to a shared
 * list of CleanableView, so the owner can cancel that work later through clean().
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evdarix.standalone.app.giepresse.AuthenticationActivity
import com.evdarix.standalone.app.giepresse.ChooseFavoritesActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate
import com.evdarix.standalone.app.giepresse.app.GlideApp
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.app.PartnerSettings
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage.NewsFirstPageItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import com.evdarix.standalone.app.giepresse.bo.epresse.Slide
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.fragment.EneideKioskFragment
import com.evdarix.standalone.app.giepresse.fragment.log
import com.evdarix.standalone.app.giepresse.service.LockState
import com.evdarix.standalone.app.giepresse.service.displayDialogWhileLocking
import com.evdarix.standalone.app.giepresse.tools.EpresseSerializer
import com.evdarix.standalone.app.giepresse.widget.FixedCrossfadeTransition
import com.evdarix.standalone.app.giepresse.widget.MaskTransformation
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.app.Smarted
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.download.DownloadSpecs
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.widget.SmartPageIndicator
import com.talvovel.droid4me.widget.SmartRelativeLayout
import com.talvovel.droid4me.widget.SmartViewExtension
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import fr.epresse.android.R
import java.lang.ref.SoftReference
import java.text.DateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer
import kotlinx.android.synthetic.main.news_first_page_item.view.*
import org.koin.core.context.GlobalContext

/**
 * Only groups the wrapper, holder and data classes as nested types; the object keeps no state of
 * its own.
 */
object EneideKioskWrappers {

    /**
     * Wraps one news item for the horizontal list that NewsFirstPageCategoryAttributes fills. The
     * id and the diff hash are the same value, so any change reflected by the item's hashCode
     * changes the row's identity as well as its content.
     */
    class NewsFirstPageWrapper(businessObject: NewsFirstPageItem) :
        DiffUtilSmartRecyclerViewWrapper<NewsFirstPageItem>(businessObject, WrapperType.NewsFirstPageWrapper.ordinal, R.layout.news_first_page_item) {

        class NewsFirstPageAttributes(view: View) :
            SmartRecyclerAttributes<NewsFirstPageItem>(view) {

            /**
             * Rebinds the title, main image, publication image and click handler on every bind.
             * Holders are recycled, and setOnClickListener replaces any listener a previous item
             * left behind.
             */
            override fun onBusinessObjectUpdated(businessObject: NewsFirstPageItem, hasChanged: Boolean) {
                super.onBusinessObjectUpdated(businessObject, hasChanged)
                val title = itemView.newsFirstPageTitle
                title.text = businessObject.title

                // apply runs only when imageUrl is non-null. It returns that non-null string, so
                // the elvis branch runs only for a null URL and then shows the generic image
                // instead of calling Glide.
                businessObject.imageUrl?.apply {
                    GlideApp.with(context)
                        .load(businessObject.imageUrl)
                        .placeholder(R.drawable.loading_placeholder)
                        .centerCrop()
                        .transition(FixedCrossfadeTransition.withCrossFade()).into(itemView.imageView)
                } ?: itemView.imageView.setImageResource(R.drawable.image_generique)


                val publicationImage = businessObject.publicationImageUrl

                // The publication image gets no placeholder and no crop, only the crossfade, so
                // its display depends on the ImageView's own scale type.
                GlideApp.with(context)
                    .load(publicationImage)
                    .transition(FixedCrossfadeTransition.withCrossFade()).into(itemView.newsFirstPagePublicationImage)
                // A click first sends analytics, then either asks an anonymous user to log in or
                // locks the device before the article opens.
                itemView.setOnClickListener {
                    sendTag(businessObject)
                    // The user database is taken from the Koin global context at click time, not
                    // at bind time, so a login that happens after the row was bound is still seen.
                    if( !GlobalContext.get().get<UserDatabase>().isUserLoggedIn()) {
                        AuthenticationActivity.displayLoginDialog(context, R.string.buy_title_when_not_logged, true)
                    } else {
                        // The article opens only after the lock succeeds.
                        displayDialogWhileLocking(context, WebServicesWrapper.getElvaviaServicesInstance(), {
                            // On success, the value that displayDialogWhileLocking hands to this
                            // lambda goes to an OpenArticleDialogAction built with this holder and
                            // the item.
                            OpenArticleDialogAction(this, businessObject).invoke(it)
                        },

                            onError = { alert, isOffline, lockState, throwable ->
                                if (log.isWarnEnabled) {
                                    // The failure is logged with the lock state and its cause
                                    // before the alert is changed. The alert may be null, so every
                                    // call on it is null-safe and nothing is shown when it is
                                    // absent.
                                    log.warn("Unable to open Article because lock failed $lockState", throwable)
                                }
                                alert?.changeAlertType(SweetAlertDialog.ERROR_TYPE)
                                alert?.titleSingleLine = false
                                alert?.titleText = context.getString(
                                    if (isOffline) {
                                        // The message is chosen by checking offline first, then
                                        // MAX_DEVICE_ERROR, and otherwise the not-authorized text.
                                        // The format argument checks only lockState. Example:
                                        // offline with MAX_DEVICE_ERROR still shows the
                                        // no-connection text, while the configured maxDeviceError
                                        // value is passed as its argument.
                                        R.string.error_no_connection_description
                                    } else if (lockState == LockState.MAX_DEVICE_ERROR) {
                                        R.string.max_device_error
                                    } else {
                                        R.string.device_not_authorized_to_read_article_error
                                    },
                                    if (lockState == LockState.MAX_DEVICE_ERROR) EpresseApplication.configuration?.lockDeviceConfig?.maxDeviceError else ""
                                )

                                print("------------------------------> $lockState")
                                alert?.setConfirmText(R.string.alert_ok)
                                alert?.setConfirmClickListener { it.dismiss() }
                                alert?.show()

                            })
                    }

                }
            }

            /**
             * Send tag when click on home item
             */
            fun sendTag(businessObject: NewsFirstPageItem) {
                // Puts the item id and publication name into one bundle and sends it to both
                // analytics senders under the same home_clic_article name, so both reports carry
                // the same keys.
                val bundle = Bundle()
                bundle.putString("id", businessObject.id)
                bundle.putString("editeur", businessObject.publicationName)
                EpresseApplication.epresseAnalyticsSender.logEvent(context, EpresseApplication.AzMEEventName.home_clic_article.name, bundle)
                EpresseApplication.batchAnalyticsSender.logEvent(EpresseApplication.BatchEventName.home_clic_article.name, null, bundle)
            }
        }


        /**
         * Creates a fresh holder for each inflated view; the holder keeps no reference to this
         * wrapper.
         */
        override fun extractNewViewAttributes(context: Context, view: View, businessObject: NewsFirstPageItem): Any =
            NewsFirstPageAttributes(view)

        /**
         * The row id is the item's hashCode, so two items that hash alike count as the same row.
         */
        override fun getId(): Long = businessObject.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    }

    /**
     * A row with a null business object and the no-favorites layout. Its holder only wires two
     * buttons.
     */
    class NoFavouritesWrapper : DiffUtilSmartRecyclerViewWrapper<Any>(null, WrapperType.NO_FAVOURITE_LIST.ordinal, R.layout.kiosk_no_favorites_item) {


        override fun extractNewViewAttributes(
            context: Context, view: View, businessObject: Any?
        ): Any =
            NoFavouritesAttributes(view)

        /**
         * With the null passed to the superclass, both the id and the diff hash come out as 0L.
         */
        override fun getId(): Long = businessObject?.hashCode()?.toLong() ?: 0L

        override fun getDiffUtilHashCode(): Long = businessObject?.hashCode()?.toLong() ?: 0L

        class NoFavouritesAttributes(view: View) : SmartRecyclerAttributes<Any>(view) {

            val categoryButton: TextView = view.findViewById(R.id.categoryButton)
            val chooseMyFavorite: View = view.findViewById(R.id.chooseMyFavorite)

            /**
             * The bound object is ignored. The category button broadcasts openCategoryScreen with
             * the extra Favourites set to true. The favorites button starts
             * ChooseFavoritesActivity for a logged-in user and otherwise shows the login dialog.
             */
            override fun update(businessObject: Any?, hasChanged: Boolean) {
                categoryButton.setOnClickListener {
                    LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("openCategoryScreen").putExtra("Favourites", true).addCategory(intentFilterCategory));
                }

                chooseMyFavorite.setOnClickListener {
                    if( !GlobalContext.get().get<UserDatabase>().isUserLoggedIn()) {
                        AuthenticationActivity.displayLoginDialog(context, R.string.buy_title_when_not_logged, true)
                    } else {
                        context.startActivity(Intent(context, ChooseFavoritesActivity::class.java))
                    }
                }

            }


        }
    }

    /**
     * Binds a publication tile: the cover of its first issue, its title, an elevation and a click
     * that opens the title screen.
     */
    class PublicationAttributes(view: View) : SmartRecyclerAttributes<PublicationItem>(view) {

        val imageView: ImageView = view.findViewById(R.id.imageView)
        val container: View = view.findViewById(R.id.container)
        val issueTitle: TextView = view.findViewById(R.id.issueTitle)
        /**
         * {@inheritDoc}
         */
        override fun onBusinessObjectUpdated(businessObject: PublicationItem, hasChanged: Boolean) {
            super.onBusinessObjectUpdated(businessObject, hasChanged)

            // The cover URL comes from the first entry of issuesData, and a null or empty list
            // passes a null URL. The context is cast to Smartable to reach its handler, so a
            // holder built with any other context throws ClassCastException here.
            ImageDownloader.setImage(
                imageView, businessObject.issuesData?.getOrNull(0)?.coverUrl(),
                EpresseApplication.DisableRequestLayoutImageSpecs(
                    R.drawable.loading_placeholder,
                    true
                ), (context as Smartable<*>).handler, EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
            )


            // A click first broadcasts hideKeyboardAction with no category, so every receiver of
            // that action gets it. It then logs accueil_clic_titre with the id as a string and
            // broadcasts openTitleScreen with the numeric id under titleIdentifier.
            itemView.setOnClickListener {
                LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("hideKeyboardAction"))
                val bundle = Bundle()
                bundle.putString("publicationId", businessObject.publicationId.toString())
                EpresseApplication.epresseAnalyticsSender.logEvent(context, EpresseApplication.AzMEEventName.accueil_clic_titre.name, bundle)
                LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("openTitleScreen").putExtra("titleIdentifier", businessObject.publicationId).addCategory(intentFilterCategory))
            }

            issueTitle.text = businessObject.publicationTitle

            // Elevation is applied on each bind through ViewCompat, which handles API levels that
            // lack view elevation.
            ViewCompat.setElevation(container, imageView.context.resources.getDimension(R.dimen.elevation))

        }

    }

    /**
     * Open, with default view type and layout for the catalog tile, so callers can reuse the same
     * binding for another view type or layout. The id is publicationId, so a publication keeps its
     * row across updates while the diff hash detects changes to its content.
     */
    open class PublicationWrapper(businessObject: PublicationItem, viewType: Int = WrapperType.CATALOG_ITEM.ordinal, layoutId : Int = R.layout.kiosk_catalog_item)
        : DiffUtilSmartRecyclerViewWrapper<PublicationItem>(businessObject, viewType, layoutId) {

        /**
         * {@inheritDoc}
         */
        override fun extractNewViewAttributes(context: Context, view: View, businessObject: PublicationItem): Any = PublicationAttributes(view)

        /**
         * {@inheritDoc}
         */
        override fun getId(): Long = businessObject.publicationId.toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    }

    /**
     * Base binding for one carousel slide. It is used by the recycler wrappers below and,
     * directly, by the pages that SlideAdapter creates. Subclasses override single steps (the
     * ratio, texts or images) and keep the rest.
     */
    abstract class CarouselAttributes(view: View) : SmartRecyclerAttributes<Slide>(view) {

        /**
         * Each view is nullable because findViewById returns null when a slide layout lacks it.
         * hasText and hasCallToAction start true and are rewritten on each bind by the text and
         * call-to-action steps.
         */
        val slideImage: ImageView?
        val slideText: TextView?
        val slideCallToAction: TextView?
        var hasText = true
        var hasCallToAction = true

        /**
         * Only a root that implements SmartViewExtension gets its ratio. The ratio is read as a
         * float from a dimen resource, with references resolved, before the child views are looked
         * up.
         */
        init {
            if (itemView is SmartViewExtension) {
                val value = TypedValue()
                view.resources.getValue(R.dimen.Home_carousel_ratio, value, true)
                (itemView as SmartViewExtension).setRatio(value.float)
            }
            slideImage = view.findViewById(R.id.slideImage)
            slideText = view.findViewById(R.id.slideText)
            slideCallToAction = view.findViewById(R.id.slideCallToAction)
        }

        /**
         * The order matters: texts and the call to action set the two flags that setSlideImages
         * reads. Example: a slide with no promotional text and no button label sets both flags to
         * false, so its non-GIF image gets the mask transformation.
         */
        override fun update(businessObject: Slide, forceUpdate: Boolean) {
            setSlideTexts(businessObject)
            setCallToAction(businessObject)
            setSlideImages(businessObject)
            setItemClickListener(businessObject)
        }

        /**
         * A slide with an empty URL to open gets a null listener, so a recycled view cannot keep a
         * previous slide's click. Subclasses that override must call super.
         */
        @CallSuper
        open fun setItemClickListener(businessObject: Slide) {
            if (TextUtils.isEmpty(businessObject.getURLToOpen())) {
                itemView.setOnClickListener(null)
            } else {
                itemView.setOnClickListener {
                    openURL(businessObject)
                }
            }
        }

        /**
         * Acts only when the layout has the call-to-action view. Without that view,
         * hasCallToAction keeps its previous value, which is true on a fresh holder.
         */
        open fun setCallToAction(businessObject: Slide) {
            slideCallToAction?.let {
                val callToAction = businessObject.data.buttonLabel
                if (TextUtils.isEmpty(callToAction)) {
                    it.visibility = View.GONE
                    hasCallToAction = false
                } else {
                    it.text = callToAction
                    it.visibility = View.VISIBLE
                    hasCallToAction = true
                }
            }
        }

        @CallSuper
        open fun setSlideImages(businessObject: Slide) {
            // Sets the image's constraint dimension ratio from the string resource that
            // getSlideRatio returns, so the image's layout params must be
            // ConstraintLayout.LayoutParams or the cast throws. The smartphone or the tablet image
            // is then picked from the application constants.
            slideImage?.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.dimensionRatio = it.context.getString(getSlideRatio())
                val image = if (EpresseApplication.getApplicationConstants().isSmartphone) businessObject.data.imageSmartphone else businessObject.data.imageTablet
                // An empty URL shows the static carousel placeholder without starting a Glide
                // load.
                if (TextUtils.isEmpty(image)) {
                    it.setImageResource(R.drawable.carousel_placeholder)
                } else {
                    // GIF URLs take their own branch, which never applies the mask, whatever the
                    // two flags say.
                    if (image.endsWith(".gif")) {
                        GlideApp.with(it.context)
                                .load(image)
                                .placeholder(R.drawable.carousel_placeholder)
                                .centerCrop()
                                .transition(FixedCrossfadeTransition.withCrossFade())
                                .into(it)
                    } else {
                        var request = GlideApp.with(it.context)
                                .load(image)
                                .placeholder(R.drawable.carousel_placeholder)
                                .centerCrop()
                        // The mask color comes from a color resource and is applied only when the
                        // slide shows neither text nor a button.
                        if (!hasCallToAction && !hasText) {
                            request = request.transform(MaskTransformation(it.context, ContextCompat.getColor(context, R.color.carousel_mask_color)))
                        }
                        request.transition(FixedCrossfadeTransition.withCrossFade())
                                .into(it)
                    }
                }
            }
        }

        open fun setSlideTexts(businessObject: Slide) {
            // Missing text clears the view and resets the flag.
            if (slideText != null && !TextUtils.isEmpty(businessObject.data.promotionnalText)) {
                // The promotional text is parsed as HTML. When the layout has no text view, the
                // else branch sets hasText to false even if the slide has text, which lets its
                // image get the mask.
                slideText.text = EpresseFragmentAggregate.fromHtml(businessObject.data.promotionnalText)
                hasText = true
            } else {
                slideText?.text = null
                hasText = false
            }
        }

        /**
         * Checks the URL again, then builds the clic_carrousel bundle with the type, ID and URL,
         * adding the name only for magazine and issue slides. It logs the event and broadcasts
         * openLink with the URL for the screen that matches intentFilterCategory.
         */
        @CallSuper
        open fun openURL(businessObject: Slide) {
            val urlToOpen = businessObject.getURLToOpen()
            if (!TextUtils.isEmpty(urlToOpen)) {
                val bundle = Bundle()
                bundle.putString("type", businessObject.type.name)
                bundle.putString("ID", businessObject.id)
                bundle.putString("URL", urlToOpen)
                if (businessObject.type == Slide.Type.magazine || businessObject.type == Slide.Type.issue) {
                    bundle.putString("titre", businessObject.data.name)
                }
                EpresseApplication.getEpresseAnalyticsSender().logEvent(context, EpresseApplication.AzMEEventName.clic_carrousel.name, bundle)
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openLink").putExtra("link", urlToOpen).addCategory(intentFilterCategory))
            }
        }

        /**
         * Returns a string resource id holding the ratio used by setSlideImages. The base returns
         * the big-item ratio; the category and image holders return the small one.
         */
        @StringRes
        open fun getSlideRatio(): Int = R.string.carousel_big_item_ratio
    }

    /**
     * A carousel slide as its own list row. The id hashes the slide's id string, so the row
     * survives changes to the slide's other data, while the diff hash covers the whole slide.
     */
    internal class CarouselCategoryWrapper(businessObject: Slide)
        : DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselCategoryWrapper.ordinal, R.layout.kiosk_carousel_category_item) {

        override fun getId(): Long = businessObject.id.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any = CarouselCategoryAttributes(view)

        /**
         * Uses the base binding unchanged except for the small-item ratio.
         */
        class CarouselCategoryAttributes(view: View) : CarouselAttributes(view) {
            override fun getSlideRatio(): Int = R.string.carousel_small_item_ratio
        }
    }

    /**
     * Same id and diff rules as the category slide, with the image layout and view type.
     */
    internal class CarouselImageWrapper(businessObject: Slide)
        : DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselImageWrapper.ordinal, R.layout.kiosk_carousel_image_item) {

        override fun getId(): Long = businessObject.id.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any = CarouselImageAttributes(view)

        class CarouselImageAttributes(view: View) : CarouselAttributes(view) {

            val imageView: ImageView = view.findViewById(R.id.imageView)

            // Replaces the whole base image step. It loads bigImage on tablets and smallImage
            // otherwise into the layout's imageView, with no ratio change and no mask.
            override fun setSlideImages(businessObject: Slide) {
                val image = if (EpresseApplication.getApplicationConstants().isTablet) businessObject.data.bigImage else businessObject.data.smallImage
                GlideApp.with(imageView.context)
                        .load(image)
                        .placeholder(R.drawable.carousel_placeholder)
                        .centerCrop()
                        .transition(FixedCrossfadeTransition.withCrossFade())
                        .into(imageView)
            }

            override fun getSlideRatio(): Int = R.string.carousel_small_item_ratio
        }
    }

    /**
     * Same id and diff rules as the other slide wrappers, with the magazine layout.
     */
    internal class CarouselMagazineWrapper(businessObject: Slide)
        : DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselMagazineWrapper.ordinal, R.layout.kiosk_carousel_magazine_item) {

        override fun getId(): Long = businessObject.id.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any = CarouselMagazineAttributes(view)

        class CarouselMagazineAttributes(view: View) : CarouselAttributes(view) {

            val slideLogo: ImageView = view.findViewById(R.id.slideLogo)

            // Runs the base image step first, then loads the logo with BitmapDownloader using the
            // holder context's handler. That context must be a Smartable, or the cast throws.
            override fun setSlideImages(businessObject: Slide) {
                super.setSlideImages(businessObject)
                val logo = businessObject.data.logo
                BitmapDownloader.getInstance().get(
                        false, false, slideLogo, logo, DownloadSpecs.TemporaryImageSpecs(0),
                        (context as Smartable<*>).handler, EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
                )
            }
        }
    }

    /**
     * A row showing a list of slides in a ViewPager. The list passed in is shared with the owner,
     * and each holder this wrapper creates adds itself to it.
     */
    class CarouselPagerWrapper(businessObject: List<Slide>, private val viewWithRunnableToClean: MutableList<EneideKioskWrappers.CleanableView>) :
        DiffUtilSmartRecyclerViewWrapper<List<Slide>>(businessObject, WrapperType.CarouselPagerWrapper.ordinal,
            R.layout.kiosk_carousel_pager_item) {

        override fun getId(): Long = businessObject.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        /**
         * A new holder receives the shared list and registers itself in its init block, so the
         * list grows by one entry for each holder created.
         */
        override fun extractNewViewAttributes(context: Context, view: View, slides: List<Slide>): Any {
            return CarouselPagerAttributes(view, viewWithRunnableToClean)
        }

        /**
         * Acts as the row holder, as its own page-change listener, and as a CleanableView whose
         * clean() removes the pending automatic slide change.
         */
        class CarouselPagerAttributes(view: View, viewWithRunnableToClean: MutableList<EneideKioskWrappers.CleanableView>):
            SmartRecyclerAttributes<List<Slide>>(view), ViewPager.OnPageChangeListener, EneideKioskWrappers.CleanableView  {

            /**
             * Nullable, so a layout without the pager still binds its indicator; the automatic
             * change then does nothing.
             */
            private val viewPager: ViewPager? = view.findViewById<ViewPager>(R.id.viewPager)
            private val pageIndicator: SmartPageIndicator = view.findViewById<SmartPageIndicator>(R.id.pageIndicator)

            // Moves back and forth between the first and the last slide
            private val automaticSlideChangeRunnable: Runnable = object: Runnable {
                // The direction is kept between runs and flips only at either end. Example with 3
                // pages: 0→1→2, at 2 it turns reverse, 2→1→0, and at 0 it goes forward again.
                private var isReverse = false
                override fun run() {
                    val adapter: PagerAdapter? = viewPager?.adapter

                    if (viewPager != null && adapter != null) {
                        if (viewPager.currentItem == 0) {
                            isReverse = false
                        }
                        else if (viewPager.currentItem == adapter.count - 1) {
                            isReverse = true
                        }

                        // With a single page, index 1 is out of range and ViewPager clamps it back
                        // to 0. No page change fires, so nothing schedules a further run.
                        val nextItemIndex = if (isReverse) viewPager.currentItem - 1
                        else viewPager.currentItem + 1

                        viewPager.currentItem = nextItemIndex
                    }
                }
            }

            companion object {
                /**
                 * Milliseconds between automatic page changes, four seconds.
                 */
                const val SLIDE_CHANGE_DELAY = 4000L
            }

            /**
             * Registration happens once per holder, at construction, not on each bind.
             */
            init {
                this.viewPager?.addOnPageChangeListener(this)
                viewWithRunnableToClean.add(this)
            }

            /**
             * Each bind builds a new SlideAdapter and resets the indicator's page count. When
             * there are slides it goes back to page 0, then restarts the timer.
             */
            override fun update(businessObject: List<Slide>, forceRefresh: Boolean) {
                val adapter = SlideAdapter(businessObject, intentFilterCategory)
                viewPager?.adapter = adapter

                pageIndicator.setPagesCount(businessObject.size, R.drawable.pager_indicator,
                    pageIndicator.resources.getDimensionPixelSize(R.dimen.carousel_pager_indicator_height))

                if (adapter.count > 0) {
                    viewPager?.currentItem = 0
                    pageIndicator.selection = 0
                }

                slideViewPager()
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            /**
             * Called for user swipes as well as automatic changes, so a manual swipe also restarts
             * the countdown and the indicator follows either kind of change.
             */
            override fun onPageSelected(position: Int) {
                pageIndicator.selection = position

                // Slide change cancels ongoing call and schedules a new one
                if (viewPager != null) {
                    slideViewPager()
                }
            }

            /**
             * Removing the callback before posting keeps at most one pending run for each holder.
             */
            private fun slideViewPager() {
                itemView.removeCallbacks(automaticSlideChangeRunnable)
                itemView.postDelayed(automaticSlideChangeRunnable, SLIDE_CHANGE_DELAY)
            }

            /**
             * Cancels the pending run. It is reached through the shared CleanableView list that
             * the wrapper filled.
             */
            override fun clean() {
                itemView.removeCallbacks(automaticSlideChangeRunnable)
            }

            /**
             * Keeps its own copy of the slides. A null list gives zero pages through orEmpty.
             */
            private class SlideAdapter(slides: List<Slide>?, private val intentFilterCategory: String): PagerAdapter() {

                private val slideList = ArrayList<Slide>()

                override fun getCount(): Int = slideList.size

                init {
                    slides.let {
                        slideList.clear()
                        slideList.addAll(it.orEmpty())
                    }
                }

                /**
                 * Pages are matched by identity with the root view that instantiateItem returns as
                 * its key.
                 */
                override fun isViewFromObject(view: View, item: Any): Boolean {
                    return view === item
                }

                /**
                 * Picks the layout and the holder from the slide type; issue, unknown and any
                 * other type all share the title layout. These holders are not bound by a
                 * recycler, so the category is copied by hand and update is called directly, which
                 * runs the CarouselAttributes steps in order.
                 */
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val currentSlide: Slide = slideList[position]
                    val carouselAttributes = when(currentSlide.type) {
                        Slide.Type.issue -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_title_item,
                                container,false)
                            CarouselTitleWrapper.CarouselTitleAttributes(v)
                        }
                        Slide.Type.promotion -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_promotion_item,
                                container,false)
                            CarouselPromotionWrapper.CarouselPromotionAttributes(v)
                        }
                        Slide.Type.magazine -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_magazine_item, container, false)
                            EneideKioskWrappers.CarouselMagazineWrapper.CarouselMagazineAttributes(v)
                        }
                        Slide.Type.image -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_image_item, container, false)
                            EneideKioskWrappers.CarouselImageWrapper.CarouselImageAttributes(v)
                        }
                        Slide.Type.category -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_category_item,
                                container, false)
                            EneideKioskWrappers.CarouselCategoryWrapper.CarouselCategoryAttributes(v)
                        }
                        Slide.Type.unknown -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_title_item, container, false)
                            CarouselTitleWrapper.CarouselTitleAttributes(v)
                        }
                         else -> {
                            val v = LayoutInflater.from(container.context).inflate(R.layout.kiosk_carousel_title_item,
                                container, false)
                            CarouselTitleWrapper.CarouselTitleAttributes(v)
                        }
                    }

                    carouselAttributes.intentFilterCategory = intentFilterCategory
                    carouselAttributes.update(currentSlide, false)
                    // The page view is added to the container here, and the same view is returned
                    // as the key for isViewFromObject and destroyItem.
                    container.addView(carouselAttributes.itemView)

                    return carouselAttributes.itemView
                }

                /**
                 * Only the view is removed; the holder is not kept anywhere, so each page
                 * revisited is rebuilt by instantiateItem.
                 */
                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                     container.removeView(item as View)
                }
            }
        }
    }

    /**
     * A promotion slide row that uses the plain base binding with the big-item ratio.
     */
    class CarouselPromotionWrapper(businessObject: Slide) :
        DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselPromotionWrapper.ordinal,
            R.layout.kiosk_carousel_promotion_item) {

        override fun getId(): Long = businessObject.id.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any {
            return CarouselPromotionAttributes(view)
        }

        class CarouselPromotionAttributes(view: View): EneideKioskWrappers.CarouselAttributes(view)
    }

    /**
     * An issue slide row. Its holder shows a name, a full date and a cover instead of the base
     * texts and image.
     */
    class CarouselTitleWrapper(businessObject: Slide) :
        DiffUtilSmartRecyclerViewWrapper<Slide>(businessObject, WrapperType.CarouselTitleWrapper.ordinal,
            R.layout.kiosk_carousel_title_item) {

        override fun getId(): Long = businessObject.id.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Slide): Any {
            return CarouselTitleAttributes(view)
        }

        class CarouselTitleAttributes(view: View): EneideKioskWrappers.CarouselAttributes(view) {

            private val titleCover: ImageView = view.findViewById(R.id.titleCover)
            private val titleName: TextView = view.findViewById(R.id.titleName)
            private val titleDate: TextView = view.findViewById(R.id.titleDate)
            /**
             * Dates are formatted in the full style with the French locale, whatever the device
             * language.
             */
            private val dateTimeInstance: DateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.FRENCH)

            /**
             * Replaces the base text step. hasText is not updated here, and the overridden image
             * step below does not read it.
             */
            override fun setSlideTexts(businessObject: Slide) {
                titleName.text = businessObject.data.name
                titleDate.text = dateTimeInstance.format(businessObject.data.date)
            }

            /**
             * Replaces the base image step with a BitmapDownloader load of bigImage into the
             * cover, with the loading placeholder. No ratio or mask is applied. The context must
             * be a Smartable for its handler.
             */
            override fun setSlideImages(businessObject: Slide) {
                BitmapDownloader.getInstance().get(
                    false,
                    false,
                    titleCover,
                    businessObject.data.bigImage,
                    EpresseApplication.DisableRequestLayoutImageSpecs(
                        R.drawable.loading_placeholder,
                        false,
                        null,
                        true
                    ),
                    (context as Smartable<*>).handler,
                    EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
                )
            }
        }
    }

    /**
     * A header row whose business object is a string resource id; a null object stands for the
     * default "all categories" text.
     */
    class CategoryPhylacteryWrapper(businessObject: Int? = null):
        DiffUtilSmartRecyclerViewWrapper<Int>(businessObject, WrapperType.CATEGORY_PHYLACTERY.ordinal,
            R.layout.kiosk_title_phylactery) {

        /**
         * A null value gives the id 0, like the hash below.
         */
        override fun getId(): Long = businessObject?.toLong() ?: 0L

        /**
         * In Kotlin, hashCode on a null Int gives 0, which matches getId.
         */
        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: Int?): Any {
            return CategoryPhylacteryAttributes(view)
        }

        class CategoryPhylacteryAttributes(view: View): SmartRecyclerAttributes<Int>(view) {

            private val text: TextView = view.findViewById(R.id.title)

            /**
             * setText with an Int takes it as a resource id, so a null object shows
             * search_all_categories.
             */
            override fun update(businessObject: Int?, forceRefresh: Boolean) {
                text.setText(businessObject ?: R.string.search_all_categories)
            }
        }
    }

    /**
     * Data for one category tile: its index in the grid, the category, and whether the kiosk is
     * premium.
     */
    class CategorySectionBusinessObject(
        val position: Int,
        val categoryItem: CategoryItem,
        drawable: RoundedBitmapDrawable?,
        val isPremiumKiosk: Boolean
    )

    /**
     * Uses the plain, non-diff wrapper base. CategoriesAttributes creates these tiles for its
     * grid.
     */
    class CategorySectionWrapper(businessObject: EneideKioskWrappers.CategorySectionBusinessObject) :
        SmartRecyclerViewWrapper<EneideKioskWrappers.CategorySectionBusinessObject>(
            businessObject,
            WrapperType.OTHER_CATEGORY_GRID.ordinal,
            R.layout.home_other_category_grid_item
        ) {


        override fun extractNewViewAttributes(context: Context, view: View, businessObject: EneideKioskWrappers.CategorySectionBusinessObject) =
            CategorySectionAttributes(view)


        /**
         * Binds a tile and, as an Observer, can receive a list of soft references to bitmaps; the
         * entry at its adapter position becomes its background image.
         */
        class CategorySectionAttributes(view: View) :
            SmartRecyclerAttributes<EneideKioskWrappers.CategorySectionBusinessObject>(view), Observer {

            // Identity hash of the last object bound, or -1 before the first bind. A tile is
            // rebound only when a different instance arrives, so passing the same instance again
            // skips all work, even when hasChanged is true.
            var businessHashCode: Int = -1

            // The title id comes from another package's R class, so the layout must declare that
            // id.
            val title: TextView = view.findViewById(com.pspdfkit.R.id.title)
            val categoryBackground: ImageView = view.findViewById(R.id.categoryBackground)

            // The root is cast to SmartRelativeLayout, so a layout with any other root type throws
            // here. The ratio is a float dimen resource.
            init {

                val typedValue = TypedValue()
                view.resources.getValue(R.dimen.Home_other_categories_ratio, typedValue, true)

                (view as SmartRelativeLayout).setRatio(typedValue.float)

            }

            override fun update(businessObject: EneideKioskWrappers.CategorySectionBusinessObject, hasChanged: Boolean) {

                val hashCode = System.identityHashCode(businessObject)

                if (businessHashCode != hashCode) {

                    title.text = businessObject.categoryItem.name

                    // A premium kiosk gets the orange gradient and any other kiosk the
                    // unknown-category gradient, each with the kiosk item corner radius.
                    val pattern =
                        if (businessObject.isPremiumKiosk)
                            EneideKioskFragment.CategoryGradient.orange.getGradientDrawable()
                        else EneideKioskFragment.CategoryGradient.unknownCategory.getGradientDrawable()


                    pattern.cornerRadius = itemView.resources.getDimension(R.dimen.radius_kiosk_item)

                    categoryBackground.background = pattern
                    if (businessObject.isPremiumKiosk) {

                        (ContextCompat.getDrawable(context, R.drawable.pattern_color) as? BitmapDrawable)?.let { pattern ->

                            // Keeps only the top tenth of the pattern
                            val bitmap = pattern.bitmap
                            // Example: a 400×1000 bitmap yields a 400×100 crop taken from the top,
                            // with the height truncated by toInt. If the resource is not a
                            // BitmapDrawable, as? yields null and no image is set.
                            val croppedBitmap =
                                Bitmap.createBitmap(pattern.bitmap, 0, 0, bitmap.width, (bitmap.height * 0.1).toInt())
                            categoryBackground.setImageDrawable(BitmapDrawable(context.resources, croppedBitmap))


                        }
                    }

                    // A click broadcasts openCategoryScreen with the category's categoryID, tagged
                    // with intentFilterCategory.
                    itemView.setOnClickListener {
                        it.context.let {
                            LocalBroadcastManager.getInstance(it).sendBroadcast(
                                Intent("openCategoryScreen")
                                    .putExtra("categoryID", businessObject.categoryItem.categoryId)
                                    .addCategory(intentFilterCategory)
                            )
                        }
                    }

                    // Recorded only after all binding is done, so a bind that throws midway is
                    // tried again on the next update.
                    businessHashCode = hashCode
                }
            }

            // Looks up the bitmap at this holder's adapter position. A missing list, a position
            // outside the list (including -1) or a cleared soft reference leaves the view as it
            // is. The drawable is applied through a post on the context's handler, so the context
            // must be Smarted, and the change lands on a later message.
            fun setPattern(pattern: List<SoftReference<EneideKioskWrappers.IndexedBitmap>>?) {
                if (pattern != null) {
                    val position: Int = adapterPosition
                    if (position >= 0 && position < pattern.size) {
                        val indexedBitmapSoftReference = pattern[position]
                        val indexedBitmap: EneideKioskWrappers.IndexedBitmap? = indexedBitmapSoftReference.get()
                        if (indexedBitmap != null) {
                            val drawable: RoundedBitmapDrawable = indexedBitmap.roundedBitmap
                            (context as Smarted<*>).handler.post {
                                categoryBackground.setImageDrawable(drawable)
                            }
                        }
                    }
                }
            }

            // Observer entry point. A data value that is not a List becomes null and is ignored by
            // setPattern.
            override fun update(observable: Observable, data: Any) {
                setPattern(data as? List<SoftReference<EneideKioskWrappers.IndexedBitmap>>)
            }
        }


    }

    /**
     * Lets an owner cancel work that holders have scheduled on their views, through the holders it
     * has collected.
     */
    interface CleanableView  {
        fun clean()
    }

    /**
     * A row hosting a staggered grid of category tiles. Each holder it creates is appended to
     * cleanableViews.
     */
    class EneideCategoriesWrapper(
        businessObject: List<CategoryItem>,
        val  isPremiumKiosk:Boolean,
        val cleanableViews: MutableList<CleanableView>
    ) : DiffUtilSmartRecyclerViewWrapper<List<CategoryItem>>(
        businessObject,
        WrapperType.CATEGORIES.ordinal,
        R.layout.kiosk_categories_item
    ) {


        override fun extractNewViewAttributes(context: Context, view: View, businessObject: List<CategoryItem>): SmartRecyclerAttributes<List<CategoryItem>> {
            return CategoriesAttributes(view, isPremiumKiosk).also {
                cleanableViews.add(it)
            }
        }

        override fun getDiffUtilHashCode() = businessObject.hashCode().toLong()

        override fun getId() = businessObject.hashCode().toLong()

        /**
         * Builds its inner grid once, at construction, and refills it on each bind.
         */
        class CategoriesAttributes(view: View, val isPremiumKiosk: Boolean) :
            SmartRecyclerAttributes<List<CategoryItem>>(view),
            CleanableView {

            val wrappers: ArrayList<SmartRecyclerViewWrapper<*>> = ArrayList()

            val recyclerView: RecyclerView

            val smartRecyclerAdapter: SmartAdapterObservableAdapter

            init {

                recyclerView = view.findViewById(R.id.recyclerView)

                // When the outer list uses a staggered grid, this row spans all columns.
                if (itemView.layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                    ((itemView.layoutParams) as StaggeredGridLayoutManager.LayoutParams).isFullSpan = true
                }

                // The column count comes from an integer resource, so it can differ by device
                // configuration.
                recyclerView.layoutManager = StaggeredGridLayoutManager(
                    context.resources.getInteger(R.integer.Home_other_categories_grid_columns),
                    RecyclerView.VERTICAL
                )

                recyclerView.itemAnimator = DefaultItemAnimator()

                smartRecyclerAdapter = SmartAdapterObservableAdapter(context)
                recyclerView.adapter = smartRecyclerAdapter

                recyclerView.setHasFixedSize(true)
            }

            // Rebuilds every tile wrapper from the list, numbering positions from 0, and replaces
            // the adapter's data in one go with REMOVE_OLD_DATA_AT_ONCE instead of diffing.
            // Example: three categories give tiles at positions 0, 1 and 2, all with the row's
            // premium flag.
            override fun onBusinessObjectUpdated(businessObject: List<CategoryItem>, hasChanged: Boolean) {

                super.onBusinessObjectUpdated(businessObject, hasChanged)

                // The category is handed to the inner adapter before its data is replaced.
                smartRecyclerAdapter.intentFilterCategory = intentFilterCategory

                wrappers.clear()

                var index = 0

                businessObject.forEach { categoryItem ->

                    wrappers.add(
                        CategorySectionWrapper(
                            EneideKioskWrappers.CategorySectionBusinessObject(
                                index++,
                                categoryItem,
                                null,
                                isPremiumKiosk
                            )
                        )
                    )

                }

                smartRecyclerAdapter.updateWrappers(wrappers, SmartRecyclerAdapter.UpdateType.REMOVE_OLD_DATA_AT_ONCE)
            }

            override fun clean() {
            }

         }

    }

    /**
     * A row for one category: its title, a category button, and a horizontal list of its
     * publications followed by those of its child categories.
     */
    class EneideCategoryWrapper(businessObject: CategoryItem) : DiffUtilSmartRecyclerViewWrapper<CategoryItem>(
        businessObject,
        WrapperType.CATEGORY.ordinal,
        R.layout.kiosk_category_item
    ) {

        class EneideCategoryAttributes(view: View) : SmartRecyclerAttributes<CategoryItem>(view) {

            val wrappers: ArrayList<DiffUtilSmartRecyclerViewWrapper<*>> = ArrayList()

            val adapter: SimpleDiffUtilAdapter

            /**
             * A horizontal list with a SimpleDiffUtilAdapter created once per holder. The recycler
             * is looked up by id through another package's R class.
             */
            init {

                val linearLayoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)

                itemView.findViewById<RecyclerView>(com.evdarix.standalone.app.giepresse.R.id.recyclerView).layoutManager = linearLayoutManager
                itemView.findViewById<RecyclerView>(com.evdarix.standalone.app.giepresse.R.id.recyclerView).itemAnimator = DefaultItemAnimator()

                adapter = SimpleDiffUtilAdapter(context)

                itemView.findViewById<RecyclerView>(com.evdarix.standalone.app.giepresse.R.id.recyclerView).also {
                    it.adapter = adapter
                }


                if (Smartable.log.isDebugEnabled) {
                    Smartable.log.debug("Setting the RecyclerAdapter=" + adapter.hashCode())
                }
            }

            /**
             * Updates the adapter's category, the title and the button's openCategoryScreen
             * broadcast, then the list contents.
             */
            override fun onBusinessObjectUpdated(businessObject: CategoryItem, hasChanged: Boolean) {

                super.onBusinessObjectUpdated(businessObject, hasChanged)

                adapter.intentFilterCategory = intentFilterCategory
                itemView.findViewById<TextView>(com.evdarix.standalone.app.giepresse.R.id.title).text = businessObject.name

                itemView.findViewById<TextView>(com.evdarix.standalone.app.giepresse.R.id.categoryButton).setOnClickListener { view ->
                    view.context?.let {
                        LocalBroadcastManager.getInstance(it).sendBroadcast(
                            Intent("openCategoryScreen")
                                .putExtra("categoryID", businessObject.categoryId)
                                .addCategory(intentFilterCategory)
                        )
                    }
                }

                // Wrappers are rebuilt from scratch on each bind, and the adapter's diff decides
                // which rows change. Example: a category with publications A and B and one child
                // holding C gives A, B, C; only one level of children is read.
                wrappers.clear()

                // Création des wrappers dans l'ordre des publications de la catégorie
                businessObject.publications?.forEach { publication ->
                    wrappers.add(EneideKioskWrappers.PublicationWrapper(publication))
                }

                // on empile les sous-categories après la categorie mère
                businessObject.childs?.forEach { childCategoryItem ->
                    childCategoryItem.publications?.forEach { publicationItem ->
                        wrappers.add(EneideKioskWrappers.PublicationWrapper(publicationItem))
                    }
                }

                adapter.setWrappersForDiffUtil(wrappers)

                if (Smartable.log.isDebugEnabled) {
                    Smartable.log.debug("Updated RecyclerAdapter with hashcode=" + adapter.hashCode())
                }


            }
        }


        /**
         * Each view gets a new holder; the wrapper passes it nothing.
         */
        override fun extractNewViewAttributes(context: Context?, view: View, businessObjectClass: CategoryItem): SmartRecyclerAttributes<CategoryItem> {
            return EneideCategoryAttributes(view)
        }

        /**
         * The id is categoryId; the diff hash is the whole item's hashCode.
         */
        override fun getId(): Long {
            return businessObject.categoryId.toLong()
        }

        override fun getDiffUtilHashCode(): Long {
            return businessObject.hashCode().toLong()
        }

    }

    /**
     * Reuses the category row layout to show the user's favourite publications in a horizontal
     * list. The id and the diff hash are both the list's hashCode.
     */
    class FavouritesListWrapper(businessObject: List<Publications.PublicationItem>) : DiffUtilSmartRecyclerViewWrapper<List<Publications.PublicationItem>>(businessObject, WrapperType.FAVOURITE_LIST.ordinal, R.layout.kiosk_category_item) {

        override fun getId(): Long {
            return businessObject.hashCode().toLong()
        }

        override fun getDiffUtilHashCode(): Long {
            return businessObject.hashCode().toLong()
        }

        override fun extractNewViewAttributes(context: Context, view: View, businessObject: List<Publications.PublicationItem>): Any {
            return FavouritesListAttributes(view)
        }

        class FavouritesListAttributes(view: View) : SmartRecyclerAttributes<List<Publications.PublicationItem>>(view) {
            private val text: TextView = view.findViewById(R.id.title)
            private val categoryButton: TextView = view.findViewById(R.id.categoryButton)
            private val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
            private val wrappers = ArrayList<DiffUtilSmartRecyclerViewWrapper<*>>()
            private val smartRecyclerAdapter: SimpleDiffUtilAdapter

            init {
                val context: Context = view.context
                val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                recyclerView.layoutManager = linearLayoutManager
                recyclerView.itemAnimator = DefaultItemAnimator()
                smartRecyclerAdapter = SimpleDiffUtilAdapter(this.context)
                recyclerView.adapter = smartRecyclerAdapter
            }

            /**
             * The title is a fixed string. The button is made visible and sends the whole
             * favourites list, serialized, under "favourites" in an openCategoryScreen broadcast.
             */
            override fun update(businessObject: List<Publications.PublicationItem>, forceUpdate: Boolean) {
                text.text = itemView.resources.getString(R.string.home_favourites)
                categoryButton.setOnClickListener { view ->
                    LocalBroadcastManager.getInstance(view.context).sendBroadcast(
                        Intent("openCategoryScreen").putExtra("favourites", EpresseSerializer().serializeList(businessObject)).addCategory(this.intentFilterCategory)
                    )
                }
                categoryButton.visibility = View.VISIBLE
                wrappers.clear()
                for (publicationItem in businessObject) {
                    wrappers.add(FavouriteVersionWrapper(publicationItem))
                }
                // On each bind the adapter first gets the category, then the rebuilt wrappers,
                // which it diffs.
                smartRecyclerAdapter.setIntentFilterCategory(this.intentFilterCategory)
                smartRecyclerAdapter.setWrappersForDiffUtil(wrappers)
            }

            /**
             * A favourite tile with the ISSUE_ITEMS view type and the catalog layout. The id and
             * the diff hash are both the item's hashCode.
             */
            class FavouriteVersionWrapper(businessObject: Publications.PublicationItem) : DiffUtilSmartRecyclerViewWrapper<Publications.PublicationItem>(businessObject, WrapperType.ISSUE_ITEMS.ordinal, R.layout.kiosk_catalog_item) {

                override fun getId(): Long {
                    return businessObject.hashCode().toLong()
                }

                override fun getDiffUtilHashCode(): Long {
                    return businessObject.hashCode().toLong()
                }

                override fun extractNewViewAttributes(context: Context, view: View, favourite: Publications.PublicationItem): Any {
                    return FavouriteVersionAttributes(view)
                }

                class FavouriteVersionAttributes(view: View) : SmartRecyclerAttributes<Publications.PublicationItem>(view) {
                    private val container: View = view.findViewById(R.id.container)
                    private val imageView: ImageView = view.findViewById(R.id.imageView)
                    private val issueTitle: TextView = view.findViewById(R.id.issueTitle)

                    /**
                     * Binds like PublicationAttributes, but a click logs home_favoris with an Int
                     * id and sends no keyboard broadcast before opening the title screen. The
                     * context must be a Smartable for its handler.
                     */
                    override fun update(businessObject: Publications.PublicationItem, forceUpdate: Boolean) {
                        ImageDownloader.setImage(imageView, businessObject.issuesData?.getOrNull(0)?.coverUrl(),
                            EpresseApplication.DisableRequestLayoutImageSpecs((R.drawable.loading_placeholder), true),
                            (context as Smartable<*>).handler,
                            EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS)
                        itemView.setOnClickListener { view ->
                            val args = Bundle()
                            args.putInt("publicationId", businessObject.publicationId)
                            EpresseApplication.getEpresseAnalyticsSender().logEvent(context, EpresseApplication.AzMEEventName.home_favoris.name, args)
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("openTitleScreen").putExtra("titleIdentifier", businessObject.publicationId).addCategory(this.intentFilterCategory))
                        }
                        issueTitle.text = businessObject.publicationTitle

                        ViewCompat.setElevation(container, imageView.context.resources.getDimension(R.dimen.elevation))
                    }
                }
            }
        }
    }

    /**
     * A rounded bitmap with its grid row and column. setPattern reads only the drawable and
     * matches tiles by list index.
     */
    class IndexedBitmap(val roundedBitmap: RoundedBitmapDrawable, val row: Int, val column: Int)

    /**
     * The view type and layout are chosen in the constructor call. Example: a premium user in a
     * demo kiosk gets PremiumDemoKioskTitleWrapper with the premium layout; a non-premium user
     * gets KioskTitleWrapper with the plain layout, and isKioskInDemo then has no effect.
     */
    class KioskTitleWrapper(private val userType: UserType, private val isKioskInDemo: Boolean) : DiffUtilSmartRecyclerViewWrapper<UserType>(userType, when (userType.isPremiumUser()) {
        true -> {
            when (isKioskInDemo) {
                true -> WrapperType.PremiumDemoKioskTitleWrapper
                false -> WrapperType.PremiumKioskTitleWrapper
            }
        }
        else -> {
            WrapperType.KioskTitleWrapper
        }
    }.ordinal, when (userType.isPremiumUser()) {
        true -> R.layout.premium_title_new_item
        else -> R.layout.kiosk_title_item
    }) {

        // The id is the enum ordinal, so each user type has one stable row id.
        override fun getId(): Long {
            return userType.ordinal.toLong()
        }

        override fun getDiffUtilHashCode(): Long {
            return userType.hashCode().toLong()
        }

        // The holder receives the constructor's values and uses them instead of the object it is
        // later bound with.
        override fun extractNewViewAttributes(context: Context, view: View, o: UserType): Any {
            return KioskTitleAttributes(view, userType, isKioskInDemo)
        }

        class KioskTitleAttributes(view: View, private val userType: UserType, private val isKioskInDemo: Boolean) : SmartRecyclerAttributes<UserType>(view) {

            /**
             * Only premium users get a title and a logo; other users keep the layout as inflated.
             * ULYSSES uses a bundled logo, PREMIUM_PARTNER downloads its logo from a URL with a
             * fallback spec, and any other premium type uses the default logo.
             */
            override fun update(businessObject: UserType, forceUpdate: Boolean) {
                super.update(businessObject, forceUpdate)
                if (userType.isPremiumUser()) {
                    val res: Int
                    val title: String
                    when (userType) {
                        UserType.ULYSSES -> {
                            res = R.drawable.ic_logo_orange
                            title = PartnerSettings.getPartnerKioskName(context.getString(R.string.ulysses_kiosk_title))
                        }
                        UserType.PREMIUM_PARTNER -> {
                            PartnerSettings.getKioskLogoUrl(context).let { logoUrl ->
                                BitmapDownloader.getInstance().get(
                                        false, false,
                                        itemView.findViewById<ImageView>(R.id.premiumKioskLogo),
                                        logoUrl,
                                        DownloadSpecs.TemporaryImageSpecs((R.drawable.ic_penelope)),
                                        (context as Smartable<*>).handler,
                                        EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS)
                                // The logo is downloaded, so no local resource is applied
                                res = -1
                            }
                            title = PartnerSettings.getPartnerKioskName(context.getString(R.string.penelope_kiosk))
                        }
                        else -> {
                            res = R.drawable.ic_penelope
                            title = PartnerSettings.getPartnerKioskName(context.getString(R.string.penelope_kiosk))
                        }
                    }

                    // Both lookups use ?., so a layout that lacks these ids is skipped without
                    // error.
                    itemView.findViewById<TextView>(R.id.premiumKioskTitle)?.text = title

                    // A res of -1 marks a logo that was already handed to the downloader, so no
                    // local resource overwrites it.
                    if (res != -1) {
                        itemView.findViewById<ImageView>(R.id.premiumKioskLogo)?.setImageResource(res)
                    }
                }
            }

        }
    }

    /**
     * A row with a title, a button and a horizontal list of news items. Its button broadcasts
     * openArticlyAction with no category, so every receiver of that action gets it.
     */
    class NewsFirstPageCategoryWrapper(businessObject: NewsFirstPage) : DiffUtilSmartRecyclerViewWrapper<NewsFirstPage>(businessObject, WrapperType.NewsFirstPageCategoryWrapper.ordinal, R.layout.kiosk_category_item) {

        override fun getId(): Long {
            return businessObject.hashCode().toLong()
        }

        override fun getDiffUtilHashCode(): Long {
            return businessObject.hashCode().toLong()
        }

        override fun extractNewViewAttributes(context: Context?, view: View, businessObjectClass: NewsFirstPage): Any {
            return NewsFirstPageCategoryAttributes(view)
        }

        class NewsFirstPageCategoryAttributes(view: View) : SmartRecyclerAttributes<NewsFirstPage>(view) {
            private val wrappers = ArrayList<DiffUtilSmartRecyclerViewWrapper<*>>()
            private val adapter: SimpleDiffUtilAdapter

            /**
             * The init block below assigns adapter at construction, before any bind, even though
             * it appears after this method in the class.
             */
            override fun onBusinessObjectUpdated(businessObject: NewsFirstPage, forceUpdate: Boolean) {
                super.onBusinessObjectUpdated(businessObject, forceUpdate)
                adapter.setIntentFilterCategory(this.intentFilterCategory)
                // getText keeps any styling in the string resource.
                itemView.findViewById<TextView>(R.id.title).text = context?.getText(R.string.news_first_page_title)
                itemView.findViewById<TextView>(R.id.categoryButton).setOnClickListener { view: View ->
                    LocalBroadcastManager.getInstance(view.context).sendBroadcast(
                        Intent("openArticlyAction")
                    )
                }
                wrappers.clear()
                // A null item list leaves the wrappers empty, so the adapter's diff removes every
                // row.
                businessObject.newsFirstPageItems?.forEach { newsFirstPageItem -> wrappers.add(NewsFirstPageWrapper(newsFirstPageItem)) }
                this.adapter.setWrappersForDiffUtil(wrappers)
                if (Smartable.log.isDebugEnabled) {
                    Smartable.log.debug("Updated RecyclerAdapter with hashcode=" + this.adapter.hashCode())
                }
            }

            /**
             * Sets up the horizontal list and a SimpleDiffUtilAdapter once per holder, looking the
             * recycler up by id each time it is used.
             */
            init {
                val linearLayoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
                itemView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
                itemView.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
                adapter = SimpleDiffUtilAdapter(this.context)
                itemView.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                if (Smartable.log.isDebugEnabled) {
                    Smartable.log.debug("Setting the RecyclerAdapter=" + adapter.hashCode())
                }
            }
        }
    }
}
