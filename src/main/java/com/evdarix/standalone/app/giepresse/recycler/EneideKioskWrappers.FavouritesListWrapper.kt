package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.tools.EpresseSerializer
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import fr.epresse.android.R

/**
 * Wraps the whole favourites list as one row; the row holds its own horizontal list with one cell
 * per publication.
 */
class FavouritesListWrapper(businessObject: List<Publications.PublicationItem>) : DiffUtilSmartRecyclerViewWrapper<List<Publications.PublicationItem>>(businessObject, WrapperType.FAVOURITE_LIST.ordinal, R.layout.kiosk_category_item) {

    override fun getId(): Long {
        // Uses the list's hash, so the id changes whenever any item in the list changes, and the
        // row is then treated as a different item.
        return businessObject.hashCode().toLong()
    }

    override fun getDiffUtilHashCode(): Long {
        return businessObject.hashCode().toLong()
    }

    override fun extractNewViewAttributes(context: Context, view: View, businessObject: List<Publications.PublicationItem>): Any {
        return FavouritesListAttributes(view)
    }

    /**
     * Builds the nested horizontal list once per view holder; update() then only swaps its
     * wrappers.
     */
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
            // One adapter per holder, reused across binds so the diff runs against the previous
            // content.
            smartRecyclerAdapter = SimpleDiffUtilAdapter(this.context)
            recyclerView.adapter = smartRecyclerAdapter
        }

        override fun update(businessObject: List<Publications.PublicationItem>, forceUpdate: Boolean) {
            text.text = itemView.resources.getString(R.string.home_favourites)
            // The listener captures the list bound at this call, so the broadcast carries the list
            // shown at click time, not an older one.
            categoryButton.setOnClickListener { view ->
                LocalBroadcastManager.getInstance(view.context).sendBroadcast(
                    Intent("openCategoryScreen").putExtra("favourites", EpresseSerializer().serializeList(businessObject)).addCategory(this.intentFilterCategory)
                )
            }
            categoryButton.visibility = View.VISIBLE
            // Cleared first because the same list object is reused across binds; otherwise cells
            // from the previous bind would pile up.
            wrappers.clear()
            for (publicationItem in businessObject) {
                wrappers.add(FavouriteVersionWrapper(publicationItem))
            }
            // Set before the wrappers so the inner cells broadcast with the same intent filter
            // category as this row.
            smartRecyclerAdapter.setIntentFilterCategory(this.intentFilterCategory)
            smartRecyclerAdapter.setWrappersForDiffUtil(wrappers)
        }

        /**
         * One cell of the favourites row, showing the cover and title of a single publication.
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

                override fun update(businessObject: Publications.PublicationItem, forceUpdate: Boolean) {
                    // Uses the cover of the first issue; with no issues, a null or empty issue
                    // list yields a null URL and only the placeholder shows.
                    ImageDownloader.setImage(imageView, businessObject.issuesData?.getOrNull(0)?.coverUrl(),
                        EpresseApplication.DisableRequestLayoutImageSpecs((R.drawable.loading_placeholder), true),
                        (context as Smartable<*>).handler,
                        EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS)
                    // Logs the analytics event before broadcasting the title screen request, keyed
                    // on publicationId.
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
