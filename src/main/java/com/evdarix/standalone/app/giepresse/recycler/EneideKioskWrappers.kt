package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.evdarix.standalone.app.giepresse.AuthenticationActivity
import com.evdarix.standalone.app.giepresse.ChooseFavoritesActivity
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.GlideApp
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage.NewsFirstPageItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.fragment.log
import com.evdarix.standalone.app.giepresse.service.LockState
import com.evdarix.standalone.app.giepresse.service.displayDialogWhileLocking
import com.evdarix.standalone.app.giepresse.widget.FixedCrossfadeTransition
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R
import kotlinx.android.synthetic.main.news_first_page_item.view.*
import org.koin.core.context.GlobalContext

object EneideKioskWrappers {

    class NewsFirstPageWrapper(businessObject: NewsFirstPageItem) :
        DiffUtilSmartRecyclerViewWrapper<NewsFirstPageItem>(businessObject, WrapperType.NewsFirstPageWrapper.ordinal, R.layout.news_first_page_item) {

        class NewsFirstPageAttributes(view: View) :
            SmartRecyclerAttributes<NewsFirstPageItem>(view) {

            override fun onBusinessObjectUpdated(businessObject: NewsFirstPageItem, hasChanged: Boolean) {
                super.onBusinessObjectUpdated(businessObject, hasChanged)
                val title = itemView.newsFirstPageTitle
                title.text = businessObject.title

                // When imageUrl is null the generic drawable is set directly instead of going
                // through Glide, so a recycled view never keeps the previous item's picture.
                businessObject.imageUrl?.apply {
                    GlideApp.with(context)
                        .load(businessObject.imageUrl)
                        .placeholder(R.drawable.loading_placeholder)
                        .centerCrop()
                        .transition(FixedCrossfadeTransition.withCrossFade()).into(itemView.imageView)
                } ?: itemView.imageView.setImageResource(R.drawable.image_generique)


                val publicationImage = businessObject.publicationImageUrl

                // publicationImageUrl is loaded without a null check or placeholder; what Glide
                // shows for a null model depends on Glide's own handling.
                GlideApp.with(context)
                    .load(publicationImage)
                    .transition(FixedCrossfadeTransition.withCrossFade()).into(itemView.newsFirstPagePublicationImage)
                // The listener is set on every bind, replacing the previous one, so the click
                // always refers to the item currently bound to this recycled view.
                itemView.setOnClickListener {
                    // The analytics tag is sent before the login check, so clicks by logged-out
                    // users are counted as well.
                    sendTag(businessObject)
                    if( !GlobalContext.get().koin.get<UserDatabase>().isUserLoggedIn()) {
                        AuthenticationActivity.displayLoginDialog(context, R.string.buy_title_when_not_logged, true)
                    } else {
                        // The article opens only after the lock succeeds;
                        // displayLocalPublicationOnError is passed so that a failed lock may still
                        // fall back to a local copy.
                        displayDialogWhileLocking(context, WebServicesWrapper.getElvaviaServicesInstance(), {
                            openArticleLock(item = this, newsFirstPage = businessObject)
                        },

                            lockFailureAction = { alert, isOffline, lockState, throwable ->
                                if (log.isWarnEnabled) {
                                    log.warn("Unable to open Article because lock failed $lockState", throwable)
                                }
                                alert?.changeAlertType(SweetAlertDialog.ERROR_TYPE)
                                alert?.titleSingleLine = false
                                alert?.titleText = context.getString(
                                    if (isOffline) {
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

                            }, displayLocalPublicationOnError = true)
                    }

                }
            }

            /**
             * Send tag when click on home item
             */
            fun sendTag(businessObject: NewsFirstPageItem) {
                // Both analytics senders receive the same bundle, with the article id and
                // publication name as keys "id" and "editeur".
                val bundle = Bundle()
                bundle.putString("id", businessObject.id)
                bundle.putString("editeur", businessObject.publicationName)
                EpresseApplication.epresseAnalyticsSender.logEvent(context, EpresseApplication.AzMEEventName.home_clic_article.name, bundle)
                EpresseApplication.batchAnalyticsSender.logEvent(EpresseApplication.BatchEventName.home_clic_article.name, null, bundle)
            }
        }


        override fun extractNewViewAttributes(context: Context, view: View, businessObject: NewsFirstPageItem): Any =
            NewsFirstPageAttributes(view)

        /**
         * The id is the item's hashCode, so equal items share an id and any change to a hashed
         * field gives the row a new id; a hash collision between two distinct items also yields
         * duplicate ids.
         */
        override fun getId(): Long = businessObject.hashCode().toLong()

        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    }

    class NoFavouritesWrapper : DiffUtilSmartRecyclerViewWrapper<Any>(null, WrapperType.NO_FAVOURITE_LIST.ordinal, R.layout.kiosk_no_favorites_item) {


        override fun extractNewViewAttributes(
            context: Context, view: View, businessObject: Any?
        ): Any =
            NoFavouritesAttributes(view)

        /**
         * businessObject is always null here (the constructor passes null), so this row's id is
         * always 0; only one such row can sit in a list without clashing ids.
         */
        override fun getId(): Long = businessObject?.hashCode()?.toLong() ?: 0L

        override fun getDiffUtilHashCode(): Long = businessObject?.hashCode()?.toLong() ?: 0L

        class NoFavouritesAttributes(view: View) : SmartRecyclerAttributes<Any>(view) {

            val categoryButton: TextView = view.findViewById(R.id.categoryButton)
            val chooseMyFavorite: View = view.findViewById(R.id.chooseMyFavorite)

            /**
             * update rebinds both listeners on each call; they ignore businessObject, which is
             * always null for this wrapper.
             */
            override fun update(businessObject: Any?, hasChanged: Boolean) {
                categoryButton.setOnClickListener {
                    // The "Favourites" extra tells the category screen receiver that it was opened
                    // from the empty-favourites row; the intentFilterCategory category restricts
                    // delivery to receivers registered with it.
                    LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("openCategoryScreen").putExtra("Favourites", true).addCategory(intentFilterCategory));
                }

                chooseMyFavorite.setOnClickListener {
                    // Choosing favourites requires a logged-in user; otherwise the login dialog is
                    // shown instead of the activity.
                    if( !GlobalContext.get().koin.get<UserDatabase>().isUserLoggedIn()) {
                        AuthenticationActivity.displayLoginDialog(context, R.string.buy_title_when_not_logged, true)
                    } else {
                        context.startActivity(Intent(context, ChooseFavoritesActivity::class.java))
                    }
                }

            }


        }
    }

    class PublicationAttributes(view: View) : SmartRecyclerAttributes<PublicationItem>(view) {

        val imageView: ImageView = view.findViewById(R.id.imageView)
        val container: View = view.findViewById(R.id.container)
        val issueTitle: TextView = view.findViewById(R.id.issueTitle)
        /**
         * {@inheritDoc}
         */
        override fun onBusinessObjectUpdated(businessObject: PublicationItem, hasChanged: Boolean) {
            super.onBusinessObjectUpdated(businessObject, hasChanged)

            // Only the first issue's cover is shown; with a null or empty issuesData the URL is
            // null. The cast requires the hosting context to be a Smartable, otherwise binding
            // throws ClassCastException.
            ImageDownloader.setImage(
                imageView, businessObject.issuesData?.getOrNull(0)?.coverUrl(),
                EpresseApplication.DisableRequestLayoutImageSpecs(
                    R.drawable.loading_placeholder,
                    true
                ), (context as Smartable<*>).handler, EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
            )


            itemView.setOnClickListener {
                // The keyboard is hidden before the title screen is opened, so a search field does
                // not stay focused over the new screen.
                LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("hideKeyboardAction"))
                val bundle = Bundle()
                bundle.putString("publicationId", businessObject.publicationId.toString())
                EpresseApplication.epresseAnalyticsSender.logEvent(context, EpresseApplication.AzMEEventName.accueil_clic_titre.name, bundle)
                LocalBroadcastManager.getInstance(it.context).sendBroadcast(Intent("openTitleScreen").putExtra("titleIdentifier", businessObject.publicationId).addCategory(intentFilterCategory))
            }

            issueTitle.text = businessObject.publicationTitle

            // Elevation is applied through ViewCompat so that it also works on API levels without
            // View.setElevation.
            ViewCompat.setElevation(container, imageView.context.resources.getDimension(R.dimen.elevation))

        }

    }

    /**
     * viewType and layoutId default to the catalog item, so subclasses can reuse this binding with
     * another layout.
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
        override fun getId(): Long = businessObject.publicationId

        /**
         * Identity comes from publicationId (getId) while change detection comes from hashCode, so
         * an edited publication keeps its row and is only rebound.
         */
        override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    }
}
