/*
 * Lets the user pick favourite categories and editions from a list of server suggestions, then
 * saves the choice and leaves the screen. onRetrieveBusinessObjectsCustom loads the suggestions,
 * the category catalogue and the current favourites, and turns the suggestions into recycler
 * wrappers. onFulfillDisplayObjects then hands those wrappers to the adapter and registers a
 * layout observer. When the observer fires, it sizes the list and cuts the pattern image into
 * tiles for the category items. Broadcasts keep favoriteStatus up to date as items are toggled,
 * and the validate click merges that map with the loaded favourites before updateFavourites posts
 * them.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.app.TokenKind
import com.evdarix.standalone.app.giepresse.bo.epresse.FavoriteItem
import com.evdarix.standalone.app.giepresse.bo.epresse.FavoritesSuggestion
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest
import com.evdarix.standalone.app.giepresse.bo.epresse.FavouriteRequest.Favourite
import com.evdarix.standalone.app.giepresse.bo.elvavia.Categories
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.IndexedBitmap
import com.evdarix.standalone.app.giepresse.recycler.FavoriteChoiceAdapter
import com.evdarix.standalone.app.giepresse.recycler.FavouriteSuggestionWrapper.CategoryFavoriteSuggestionAttributes
import com.evdarix.standalone.app.giepresse.recycler.FavouriteSuggestionWrapper.CategoryFavoriteSuggestionWrapper
import com.evdarix.standalone.app.giepresse.recycler.FavouriteSuggestionWrapper.IssueFavoriteSuggestionWrapper
import com.evdarix.standalone.app.giepresse.widget.SmartLayoutObserver
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.LifeCycle
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.app.SmartCommands
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import fr.epresse.android.R

@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.choose_favorites_fragment)
@AppPublics.SendLoadingIntentAnnotation
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
class ChooseFavoritesFragment : SimpleEpresseFragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

  var swipeLayout: SwipeRefreshLayout? = null
  var validate: View? = null
  var pattern: SmartAppCompatImageView? = null
  var title: TextView? = null
  var recyclerView: RecyclerView? = null
  /**
   * Selected items keyed by the broadcast "idExtra"; an entry is added when an item becomes
   * favourite and removed when it stops being one, and onClick reads only the values.
   */
  val favoriteStatus = HashMap<Int, Favourite>()
  /**
   * Favourites already saved on the server; retrieval replaces the list only when the response has
   * one, and onClick removes entries from it in place.
   */
  var favorites: MutableList<Favourite> = mutableListOf()
  var favoriteChoiceAdapter: FavoriteChoiceAdapter? = null
  /**
   * Rebuilt on every retrieval and passed to the adapter in onFulfillDisplayObjects.
   */
  val wrappers = ArrayList<SmartRecyclerViewWrapper<*>>()
  /**
   * Tiles from createBitmaps in row-major order, two rows of one tile per column; an empty list
   * means the tiles still have to be cut.
   */
  val patternBitmapList = ArrayList<IndexedBitmap>()
  /**
   * Each observer removes itself after its first callback; onDestroyView detaches whatever is
   * left.
   */
  var layoutObservers: MutableList<SmartLayoutObserver> = mutableListOf()

  companion object {
  }

  override fun getBroadcastListener(): AppPublics.BroadcastListener {
    return object : AppPublics.BroadcastListener {

      override fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("sendFavoriteStatusAction")
        intentFilter.addAction("updatePatternAction")
        return intentFilter
      }

      override fun onReceive(intent: Intent) {
        if ("sendFavoriteStatusAction" == intent.action) {
          // When the flag is true, the favourite is stored under its id; a missing id (-1) or an
          // extra that is not a Favourite stores nothing. When the flag is false, the id is
          // removed.
          val shouldBeFavoriteExtra = intent.getBooleanExtra("shoudBeFavouriteExtra", false)
          val id = intent.getIntExtra("idExtra", -1)

          if (shouldBeFavoriteExtra) {
            val favorite = intent.getSerializableExtra("favouriteExtra") as? Favourite
            favorite?.let {
              (if (id != -1) it else null)?.let { _ ->
                favoriteStatus[id] = it
              }
            }
          } else {
            if (id != -1) {
              favoriteStatus.remove(id)
            }
          }
        } else if ("updatePatternAction" == intent.action) {
          val position = intent.getIntExtra("positionExtra", -1)
          // getChildAt indexes attached child views, not adapter positions.
          if (position < 0) return
          val columnCount = resources.getInteger(R.integer.favorite_choice_columns)
          var child = recyclerView?.getChildAt(position)
          // Falls back to the item one row above when the requested one is not laid out
          if (child == null) {
            // Example with 3 columns: if child 4 is missing, child 1, one row above, is used
            // instead.
            if (position - columnCount >= 0) {
              child = recyclerView?.getChildAt(position - columnCount)
            }
          }
          child?.let { child ->
            val childViewHolder: Any? = recyclerView?.getChildViewHolder(child)
            // The cast assumes every view holder implements SmartRecyclerAttributes.
            val attributes: SmartRecyclerAttributes<*> = childViewHolder as SmartRecyclerAttributes<*>
            if(attributes is CategoryFavoriteSuggestionAttributes){
              if (patternBitmapList.size > 0) {
                // The tile index is position % columnCount, so only first-row tiles are used.
                // Example: 3 columns, position 4 gets tile 1. The original position is still used
                // after the fallback above.
                attributes.updatePattern(patternBitmapList[position % columnCount].roundedBitmap)
              }
            }
          }
        }
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    swipeLayout = view.findViewById(R.id.swipeLayout)
    swipeLayout?.setOnRefreshListener(this)
    swipeLayout?.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
    // Refresh stays disabled, with the spinner showing, until onFulfillDisplayObjects runs.
    swipeLayout?.isEnabled = false
    swipeLayout?.isRefreshing = true

    val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
    validate = view.findViewById(R.id.validate)
    pattern = view.findViewById(R.id.pattern)
    // The drawing cache lets createBitmaps read the rendered pattern as a bitmap.
    pattern?.isDrawingCacheEnabled = true
    pattern?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    recyclerView = view.findViewById(R.id.recyclerView)
    title = view.findViewById<TextView>(R.id.title)
    recyclerView?.setHasFixedSize(false)
    val columns = resources.getInteger(R.integer.favorite_choice_columns)
    // The same column integer drives the grid and the tile slicing, so tiles line up with columns.
    recyclerView?.layoutManager = StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL)

    (activity as AppCompatActivity).setSupportActionBar(toolbar)

    activity?.let {
      val adapter = FavoriteChoiceAdapter(it)
      recyclerView?.adapter = adapter
      favoriteChoiceAdapter = adapter
    }
  }

  @Throws(LifeCycle.BusinessObjectUnavailableException::class)
  override fun onRetrieveBusinessObjectsCustom() {
    // Clearing first keeps a pull-to-refresh from duplicating items.
    wrappers.clear()
    val favoritesSuggestion: FavoritesSuggestion?

    try {
      // Any failure of this call, and of the two calls below, becomes a
      // BusinessObjectUnavailableException.
      favoritesSuggestion = WebServicesWrapper.getEpresseServicesInstance().getFavoritesSuggestion(false)
    } catch (exception: Exception) {
      throw LifeCycle.BusinessObjectUnavailableException(exception)
    }

    // The catalogue is fetched only when there is at least one suggestion; a null or empty list
    // skips straight to the favourites.
    if (favoritesSuggestion?.suggestions?.isEmpty() == false) {
      val categories: Categories?

      try {
        categories = WebServicesWrapper.getElvaviaServicesInstance().getCategories(true, false, true)
      } catch (exception: Exception) {
        throw LifeCycle.BusinessObjectUnavailableException(exception)
      }
      categories?.let { model ->
        val allPublications = model.getAllPublications() ?: emptyMap()
        favoritesSuggestion?.suggestions?.forEach { suggestion ->
          if (suggestion.type == FavoriteItem.Category.EDITION) {
            // Edition suggestions whose itemId is not in the publications map are dropped
            // silently.
            val publicationItem = allPublications[suggestion.itemId]
            publicationItem?.let {
              val edition = FavoriteItem(it.publicationId, it.publicationTitle, FavoriteItem.Category.EDITION)
              edition.publicationItem = it
              wrappers.add(IssueFavoriteSuggestionWrapper(edition))
            }
          } else if (suggestion.type == FavoriteItem.Category.CATEGORY) {
            // A category suggestion takes the first category with the same id; if none matches, it
            // is dropped.
            model.categoryList?.firstOrNull { it.categoryId == suggestion.itemId }?.let { category ->
              val favoriteCategory = FavoriteItem(category.categoryId, category.name, FavoriteItem.Category.CATEGORY)
              wrappers.add(CategoryFavoriteSuggestionWrapper(favoriteCategory))
            }
          }
        }
      }
    }

    val favourites: FavouriteRequest.FavouriteResponseValue?

    try {
      favourites = WebServicesWrapper.getEpresseServicesInstance().getFavouriteCategories(false)
      // A null response or null list leaves the previous favorites untouched.
      favourites?.favourites?.let { favorites = it }
    } catch (exception: Exception) {
      throw LifeCycle.BusinessObjectUnavailableException(exception)
    }
  }

  override fun onFulfillDisplayObjects() {
    favoriteChoiceAdapter?.setWrappers(wrappers)
    swipeLayout?.isEnabled = true
    swipeLayout?.isRefreshing = false
    validate?.setOnClickListener(this)
    // A new observer is added on every fulfil; its callback runs updateRecyclerItemsPattern.
    layoutObservers.add(SmartLayoutObserver(recyclerView, this@ChooseFavoritesFragment::updateRecyclerItemsPattern))
    val titleString = resources.getString(R.string.choose_favourites_header)
    val spannable = SpannableString(titleString)
    // Bold spans sit at fixed character offsets (15 to 22, and 26 to the end), so the header
    // string must be at least 26 characters long.
    spannable.setSpan(StyleSpan(Typeface.BOLD), 15, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannable.setSpan(StyleSpan(Typeface.BOLD), 26, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    title?.setText(spannable)
  }

  fun updateRecyclerItemsPattern(observer: SmartLayoutObserver) {
    recyclerView?.let { recycler ->
      val columnCount = recycler.context.resources.getInteger(R.integer.favorite_choice_columns) * 2
      val itemCount = favoriteChoiceAdapter?.itemCount ?: 0
      val layoutParams = recycler.layoutParams
      val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, recycler.context
          .resources.displayMetrics).toInt()
      // The item height is the kiosk width scaled by 30/24. Example: 240px gives 300px. With 4
      // items and a 10px margin, the height is 4*300 + 2*10*4 = 1280.
      val itemHeight = recycler.context.resources.getDimensionPixelSize(
          R.dimen.kiosk_title_item_width) * 30 / 24
      layoutParams?.height = itemHeight * itemCount + (2 * margin * itemCount)
      // Waits for the items to be laid out before applying the pattern tiles
      recycler.postDelayed({
        // The delay lets children lay out. The empty-list check cuts tiles only once, and isAlive
        // skips the work after the view is gone.
        if (isAlive && patternBitmapList.size == 0) {
          createBitmaps(pattern)
          for (i in 0 until itemCount) {
            val child = recycler.getChildAt(i)
            if (child != null) {
              val childViewHolder: Any? = recycler.getChildViewHolder(child)
              val attributes: SmartRecyclerAttributes<*> = childViewHolder as SmartRecyclerAttributes<*>
              if(attributes is CategoryFavoriteSuggestionAttributes){
                if (patternBitmapList.size > 0) {
                  attributes.updatePattern(patternBitmapList[i % columnCount].roundedBitmap)
                }
              }
            }
          }
        }
      }, 200)
    }
    // Removing the observer makes this callback run once per registration.
    layoutObservers.remove(observer)
  }

  override fun onDestroyView() {
    // Detaching the observers stops layout callbacks from reaching destroyed views.
    layoutObservers.forEach { layoutObserver -> layoutObserver.removeObserver() }
    layoutObservers.clear()
    super.onDestroyView()
  }

  // Cuts the pattern view into two rows of rounded tiles, one tile per column
  fun createBitmaps(view: View?) {
    // Runs only while the fragment is added, since resources are read below.
    view?.takeIf { isAdded }?.let {
      // Without a drawing cache, a blank bitmap of the view's size is used; createBitmap needs a
      // non-zero width and height, so the view must already be laid out.
      val originaBitmap: Bitmap = if (it.drawingCache == null) {
        Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
      } else {
        it.drawingCache
      }

      val margin = resources.getDimensionPixelSize(R.dimen.choice_favorite_margin)
      val patternWidth = originaBitmap.width
      val patternHeight = originaBitmap.height

      val columnCount = it.resources.getInteger(R.integer.favorite_choice_columns)

      for (i in 0..1) {
        for (j in 0 until columnCount) {
          // Example: a 600x400 pattern, 3 columns and a 10px margin. Tile (row 0, column 1) starts
          // at x=210, y=10 and is 180x180.
          val patternBitmap: Bitmap = Bitmap.createBitmap(originaBitmap,
              margin + patternWidth * j / columnCount,
              margin + i * patternHeight / 2,
              patternWidth / columnCount - 2 * margin,
              patternHeight / 2 - 2 * margin
          )
          // Row-major order means list index = row * columnCount + column, which the modulo
          // lookups rely on.
          patternBitmapList.add(IndexedBitmap(RoundedBitmapDrawableFactory.create(resources, patternBitmap), i, j))
        }
      }
    }
  }

  override fun onRetrieveBusinessObjectsDone() {
    swipeLayout?.isRefreshing = false
  }

  /**
   * Only the validate button is handled here.
   */
  override fun onClick(view: View) {
    if (view == validate) {
      val editions = ArrayList<Favourite>()
      val cat = ArrayList<Favourite>()
      favoriteStatus.values.forEach {
        // A favourite with a category link counts as a category even if it also has an edition
        // link; one with both links at -1 goes into neither list.
        if (it.links.eneideCategory != -1) cat.add(it)
        else if (it.links.eneideEdition != -1) editions.add(it)
      }
      val updateFavourites = ArrayList<Favourite>()
      updateFavourites.addAll(cat)
      // Selected categories replace saved favourites with the same category id, and the remaining
      // saved favourites are appended. Example: saved 1, 2 and selected 2, 5 give [2, 5, 1].
      val ids = updateFavourites.map { it.links.eneideCategory }
      val favoritesToRemove = favorites
          .filter { ids.contains(it.links.eneideCategory) }
      favorites.removeAll(favoritesToRemove)
      updateFavourites.addAll(favorites)
      // Editions and the merged category list are posted as separate calls.
      updateFavourites(editions, updateFavourites)
    }
  }

  override fun onRefresh() {
    // Refresh stays disabled until the reload callback re-enables it, and the full loading view is
    // suppressed for this reload.
    swipeLayout?.isEnabled = false
    aggregate.loadingErrorAndRetryAggregate.doNotDisplayLoadingViewNextTime()
    refreshBusinessObjectsAndDisplay(true, { swipeLayout?.isEnabled = true }, true)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // Only on non-smartphone devices: the height is recomputed and the tiles cleared so they are
    // cut again at the new size after the delay.
    if (!EpresseApplication.getApplicationConstants().isSmartphone && recyclerView != null && isAlive) {
      val itemCount = favoriteChoiceAdapter?.itemCount ?: 0

      val layoutParams = recyclerView?.layoutParams
      val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics).toInt()
      val itemHeight = resources.getDimensionPixelSize(R.dimen.kiosk_title_item_width) * 30 / 24
      layoutParams?.height = itemHeight * itemCount + (2 * margin * itemCount)

      patternBitmapList.clear()

      recyclerView?.postDelayed({
        if (isAlive && patternBitmapList.size == 0) {
          createBitmaps(pattern)
          for (i in 0 until itemCount) {
            recyclerView?.let { recyclerView ->
              val child = recyclerView.getChildAt(i)
              if (child != null) {
                val childViewHolder: Any? = recyclerView.getChildViewHolder(child)
                val attributes: SmartRecyclerAttributes<*> = childViewHolder as SmartRecyclerAttributes<*>
                if(attributes is CategoryFavoriteSuggestionAttributes){
                  if (patternBitmapList.size > 0) {
                    // Unlike updateRecyclerItemsPattern, this indexes by the plain column count,
                    // so only first-row tiles are applied.
                    attributes.updatePattern(patternBitmapList[i % resources.getInteger(R.integer.favorite_choice_columns)].roundedBitmap)
                  }
                }
              }
            }
          }
        }
      }, 200)
    }
  }

  fun updateFavourites(editions: List<Favourite>, categories: List<Favourite>) {
    // Nothing is sent when both lists are empty, and nothing is sent once the activity is
    // finishing.
    if (editions.isNotEmpty() || categories.isNotEmpty()) {
      val activity = activity
      if (activity != null && !activity.isFinishing) {
        SmartCommands.execute(object : SmartCommands.GuardedCommand<Context>(activity) {
          @Throws(Exception::class)
          override fun runGuarded() {
            // Each non-empty list is posted in its own call. The favourite editions are then
            // refetched and the Favorites token is broadcast, before the UI thread finishes the
            // activity and opens the category screen.
            if (editions.isNotEmpty()) {
              WebServicesWrapper.getEpresseServicesInstance().updateAllFavourite(editions)
            }
            if (categories.isNotEmpty()) {
              WebServicesWrapper.getEpresseServicesInstance().updateAllFavourite(categories)
            }
            if (!activity.isFinishing) {
              WebServicesWrapper.getEpresseServicesInstance().getFavouriteEditions(false)
              EpresseApplication.getTokenKeeper().rememberTokenAndBroadcast(TokenKind.Favorites)
              activity.runOnUiThread {
                activity.finish()
                DeepLinkHelper.openCategoryScreen(activity, -1, null, false, true)
              }
            }
          }

          override fun onThrowable(throwable: Throwable): Throwable? {
            // On failure, a toast is shown only while the activity is still running, and null is
            // returned instead of the throwable.
            if (!activity.isFinishing) {
              activity.runOnUiThread {
                Toast.makeText(context, R.string.favourite_update_failed, Toast.LENGTH_SHORT).show()
              }
            }
            return null
          }
        })
      }
    }
  }
}
