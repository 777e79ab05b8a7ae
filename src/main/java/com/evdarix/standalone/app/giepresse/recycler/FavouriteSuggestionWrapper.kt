/*
 * Builds two kinds of tappable suggestion cells for a span-based favourites list, one showing an
 * issue cover and one showing a category gradient. Both share a base attributes class that binds
 * the title and a selection stroke. On tap, that base class flips the item's favourite flag and
 * announces the new state by local broadcast. Each subclass supplies its own drawing step and a
 * favourite type, edition or category, which decides which link field carries the item id.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawable

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.bo.epresse.FavoriteItem
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.evdarix.standalone.app.giepresse.fragment.EneideKioskFragment
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartSpanRecyclerViewWrapper

import fr.epresse.android.R

class FavouriteSuggestionWrapper {

	/**
	 * Binds the parts shared by both cell kinds; subclasses supply updateCustom and category, and
	 * onBusinessObjectUpdated uses both.
	 */
	abstract class AbstractFavoriteSuggestionAttributes(view: View) : SmartRecyclerAttributes<FavoriteItem>(view) {

		/**
		 * Nullable lookup: a layout without a selectedStroke view simply shows no selection
		 * marker.
		 */
		private val selectedStroke = view.findViewById<View?>(R.id.selectedStroke)
		private val title = view.findViewById<TextView>(R.id.title)

		override fun onBusinessObjectUpdated(businessObject: FavoriteItem,
											 wrapperHasChanged: Boolean) {
			super.onBusinessObjectUpdated(businessObject, wrapperHasChanged)

			// The listener is reinstalled on every bind, so the closure captures the item
			// currently bound rather than the one bound when the view was created.
			itemView.setOnClickListener {
				// The flag is flipped before the broadcast, so the last extra carries the state
				// after the tap; for example, tapping an unfavourited item sends true.
				businessObject.isFavourite = !businessObject.isFavourite
				val favourite = FavouriteRequest.Favourite().apply {
					this.links = FavouriteRequest.Favourite.Link().apply {
						// The edition type puts the id in eneideEdition and any other type puts it
						// in eneideCategory; favouriteType is then set to the same category value.
						if (FavouriteRequest.Favourite.FavouriteType.edition == category) {
							this.eneideEdition = businessObject.itemId
						} else {
							this.eneideCategory = businessObject.itemId
						}
					}
					this.favouriteType = category
				}

				// The action string and the three extra keys (id, built Favourite, new flag) must
				// match whatever receives this broadcast exactly.
				LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(
					Intent("sendFavoriteStatusAction").putExtra("idExtra",
						businessObject.itemId).putExtra("favouriteExtra", favourite).putExtra(
						"shoudBeFavouriteExtra", businessObject.isFavourite))
				// Redraws the stroke at once, so the cell shows the toggle without waiting for a
				// rebind.
				updateSelectedStatut(businessObject)
			}

			// Setting the stroke on every bind also clears a marker left over from a recycled
			// view.
			updateSelectedStatut(businessObject)

			title.text = businessObject.name
			// Subclass drawing runs last, after the shared fields are set.
			updateCustom(businessObject)
		}

		/**
		 * Shows the stroke only for favourites; GONE rather than INVISIBLE means the hidden stroke
		 * takes no layout space.
		 */
		fun updateSelectedStatut(businessObject: FavoriteItem) {
			selectedStroke?.visibility =
				if (businessObject.isFavourite) View.VISIBLE else View.GONE

		}

		abstract fun updateCustom(businessObject: FavoriteItem)

		abstract val category: FavouriteRequest.Favourite.FavouriteType

	}

	/**
	 * The view type is the WrapperType enum ordinal, so reordering that enum changes the view type
	 * ids.
	 */
	class IssueFavoriteSuggestionWrapper(businessObject: FavoriteItem) :
		SmartSpanRecyclerViewWrapper<FavoriteItem>(businessObject,
			WrapperType.IssueFavoriteSuggestionWrapper.ordinal,
			R.layout.catalog_suggestion_item,
			1) {

		override fun extractNewViewAttributes(context: Context,
											  view: View,
											  businessObject: FavoriteItem): Any {
			return IssueFavoriteSuggestionAttributes(view)
		}

		class IssueFavoriteSuggestionAttributes(view: View) : AbstractFavoriteSuggestionAttributes(view) {

			private val imageView = view.findViewById<ImageView>(R.id.imageView)

			override fun updateCustom(businessObject: FavoriteItem) {
				// Uses the cover of the first issue in the item's publication; if the publication,
				// its issue list or its first entry is missing, a null url is passed.
				ImageDownloader.setImage(imageView,
					businessObject.publicationItem?.issuesData?.firstOrNull()
						?.coverUrl(),
					EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder,
						true), (context as Smartable<*>).handler,
					EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS)
			}

			override val category: FavouriteRequest.Favourite.FavouriteType
				get() {
					return FavouriteRequest.Favourite.FavouriteType.edition
				}

		}
	}

	/**
	 * Category cells use their own layout and their own WrapperType ordinal as view type.
	 */
	class CategoryFavoriteSuggestionWrapper(businessObject: FavoriteItem) :
		SmartSpanRecyclerViewWrapper<FavoriteItem>(businessObject,
			WrapperType.CategoryFavoriteSuggestionWrapper.ordinal,
			R.layout.category_suggestion_item,
			1) {

		override fun extractNewViewAttributes(context: Context,
											  view: View,
											  businessObject: FavoriteItem): Any {
			return CategoryFavoriteSuggestionAttributes(view)
		}
	}

	class CategoryFavoriteSuggestionAttributes(view: View) : AbstractFavoriteSuggestionAttributes(view) {

		private val categoryBackground =
			view.findViewById<SmartAppCompatImageView>(R.id.categoryBackground)

		override fun updateCustom(businessObject: FavoriteItem) {
			// The gradient is looked up from the item id on every bind.
			categoryBackground.background =
				EneideKioskFragment.CategoryGradient.getGradientFromID(businessObject.itemId).getGradientDrawable()
		}

		/**
		 * Rounds the given bitmap's corners to 3 pixels, then draws it as the image over the
		 * gradient background.
		 */
		fun updatePattern(bitmap: RoundedBitmapDrawable) {
			bitmap.cornerRadius = 3F
			categoryBackground.setImageDrawable(bitmap)
		}

		override val category: FavouriteRequest.Favourite.FavouriteType
			get() = FavouriteRequest.Favourite.FavouriteType.category

		// Asks the screen to load the pattern for this item's position
		fun onAttached() {
			LocalBroadcastManager.getInstance(itemView.context)
				.sendBroadcast(Intent("updatePatternAction").putExtra(
					"positionExtra", position))
		}
	}
}
