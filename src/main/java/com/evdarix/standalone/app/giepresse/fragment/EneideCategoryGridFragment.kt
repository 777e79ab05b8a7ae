/*
 * Shows either a category's publications or the user's favourites as a grid in a RecyclerView, and
 * reports the screen to analytics. onRetrieveBusinessObjectsCustom reads the arguments and fills
 * the wrappers list. onRetrieveBusinessObjectsDone, and each later onStart, hands that list to the
 * adapter built in onCreateView. The adapter's openTitleScreen broadcasts are matched by this
 * instance's identity hash, so the adapter and the listener must use the same category. Analytics
 * start and end calls go through sendStartActivity and sendEndActivity, whose inherited
 * isAnalyticsStartActivity flag keeps starts and ends paired.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.recycler.EneideFavouriteWrapper
import com.evdarix.standalone.app.giepresse.recycler.EneideTitleWrapper
import com.evdarix.standalone.app.giepresse.recycler.SimpleDiffUtilAdapter
import com.evdarix.standalone.app.giepresse.recycler.SmartGridLayoutManager
import com.evdarix.standalone.app.giepresse.tools.EpresseSerializer
import com.talvovel.droid4me.LifeCycle
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.app.AppPublics
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.recyclerview.adapter.DiffUtilSmartRecyclerAdapter
import com.talvovel.recyclerview.wrapper.DiffUtilSmartSpanRecyclerViewWrapper
import fr.epresse.android.R

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.category_grid_fragment)
@AppPublics.SendLoadingIntentAnnotation
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
class EneideCategoryGridFragment : SimpleEpresseFragment(), EpresseAnalyticsSender.AsyncAnalyticsRetriever {

  /**
   * Filled by onRetrieveBusinessObjectsCustom and passed whole to the adapter, both after
   * retrieval and on each later onStart.
   */
  private val wrappers: ArrayList<DiffUtilSmartSpanRecyclerViewWrapper<*>> = ArrayList()
  private var smartRecyclerAdapter: DiffUtilSmartRecyclerAdapter? = null
  private var layoutManager: GridLayoutManager? = null
  private var currentCategoryName: String? = null
  private var currentSubCategoryName: String? = null
  /**
   * Holds the last setUserVisibleHint value; onResume, onPause and onFulfillDisplayObjects send
   * analytics only while it is true.
   */
  private var isVisibleToUser = false

  override fun getBroadcastListener(): AppPublics.BroadcastListener? {
    return object : AppPublics.BroadcastListener {

      override fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("openTitleScreen")
        // The category restricts the broadcasts to the ones sent by this fragment instance's adapter
        intentFilter.addCategory(System.identityHashCode(this@EneideCategoryGridFragment).toString())
        return intentFilter
      }

      override fun onReceive(intent: Intent) {
        if ("openTitleScreen" == intent.action) {
          activity?.let {
            // Both identifiers default to -1 when the broadcast lacks the extra, and are passed to
            // DeepLinkHelper as they are.
            val titleIdentifier = intent.getIntExtra("titleIdentifier", -1)
            val issueIdentifier = intent.getIntExtra("issueId", -1)
            DeepLinkHelper.openTitleScreen(it, titleIdentifier, issueIdentifier, isPremiumKiosk)
          }
        }
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = super.onCreateView(inflater, container, savedInstanceState)

    Smartable.log.let {
      if (it.isDebugEnabled) it.debug("OnCreateView")
    }

    context?.let { nut ->
      smartRecyclerAdapter = SimpleDiffUtilAdapter(nut)
      // Must equal the category added in getIntentFilter, since both use System.identityHashCode
      // of this fragment; with a different value onReceive would never see the adapter's
      // broadcasts.
      smartRecyclerAdapter?.setIntentFilterCategory(System.identityHashCode(this).toString())
      // The column count comes from a resource that can differ by configuration;
      // onConfigurationChanged reads it again.
      layoutManager = SmartGridLayoutManager(nut, resources.getInteger(R.integer.Category_grid_columns))
      layoutManager?.let { it.spanSizeLookup =
        object : GridLayoutManager.SpanSizeLookup() {
          override fun getSpanSize(position: Int): Int {
            // The adapter decides how many of the grid's columns each position occupies.
            return smartRecyclerAdapter?.getSpanSizeForPosition(position) ?: -1
          }
      }}
      view?.findViewById<RecyclerView?>(R.id.recyclerView)?.also {
        it.setHasFixedSize(true)
        it.layoutManager = layoutManager
        it.itemAnimator = DefaultItemAnimator()
        it.adapter = smartRecyclerAdapter
      }
    }

    return view
  }

  override fun onDestroyView() {
    // onConfigurationChanged checks for null, so after this it leaves the span count alone until
    // the next onCreateView.
    layoutManager = null
    super.onDestroyView()
  }

  override fun onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects()
    // sendStartActivity does nothing until isFragmentInitialized holds, so a fragment already
    // marked visible retries the start here once display objects are filled.
    if (isVisibleToUser) sendStartActivity()
  }

  @Throws(LifeCycle.BusinessObjectUnavailableException::class)
  override fun onRetrieveBusinessObjectsCustom() {
    // A subCategory argument names the category for analytics; when a favourites JSON argument is
    // present, it alone decides the wrappers.
    val categoryItem = arguments?.getSerializable("subCategory") as? CategoryItem
    val favouriteArrayListJson = arguments?.getString("favourites")
    val favouriteArrayList: List<Publications.PublicationItem>? =
      if (favouriteArrayListJson != null) {
        EpresseSerializer().deserializeList(
          favouriteArrayListJson,
          Publications.PublicationItem::class.java
        )
      } else null

    // With a category, its parent name becomes the category and its own name the subcategory;
    // without one, the localized favourites string is used and currentSubCategoryName stays null.
    currentCategoryName = if (null != categoryItem) {
      currentSubCategoryName = categoryItem.name
      categoryItem.parentCategoryName
    } else {
      getString(R.string.home_favourites)
    }

    // Example: a favourites JSON of three items gives three EneideFavouriteWrapper entries
    // whatever the subCategory; with no JSON and a category of five publications, five
    // EneideTitleWrapper entries; null publications give an empty grid.
    if (favouriteArrayList == null) {
      if (categoryItem != null) {
        categoryItem.publications?.forEach {
          wrappers.add(EneideTitleWrapper(it))
        }
      }
   }else{
      favouriteArrayList.forEach{
        wrappers.add(EneideFavouriteWrapper(it))
      }
    }
  }

  override fun onRetrieveBusinessObjectsDone() {
    smartRecyclerAdapter?.setWrappersForDiffUtil(wrappers)
  }

  override fun onStart() {
    super.onStart()
    // Once initialized, each restart resubmits the same wrappers to the adapter.
    if(isFragmentInitialized){
      smartRecyclerAdapter?.setWrappersForDiffUtil(wrappers)
    }
  }

  /**
   * Nothing is synchronized here; grid content changes only through setWrappersForDiffUtil.
   */
  override fun onSynchronizeDisplayObjects() {
  }

  override fun onResume() {
    super.onResume()
    if (isVisibleToUser) sendStartActivity()
  }

  override fun onPause() {
    super.onPause()
    // Ending on pause pairs with the start sent on resume for a visible fragment.
    if (isVisibleToUser) sendEndActivity()
  }

  override fun getAnalyticsScreenName(): String? {
    return EpresseApplication.AnalyticsScreenName.categorie.name
  }

  override fun getAnalyticsExtraInfo(): Bundle? {
    val analyticsExtraInfo = Bundle()
    // The subcategory is written only next to a category and is null in favourites mode.
    if (null != currentCategoryName) {
      analyticsExtraInfo.putString("categorie", currentCategoryName)
      analyticsExtraInfo.putString("sous-categorie", currentSubCategoryName)
    }
    return analyticsExtraInfo
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val activity: Activity? = activity
    if (null != layoutManager && activity != null && !activity.isFinishing) {
      // Skipped when the view is gone or the activity is finishing.
      layoutManager?.spanCount = activity.resources.getInteger(R.integer.Category_grid_columns)
    }
  }

  override fun setUserVisibleHint(isVisibleToUser: Boolean) {
    super.setUserVisibleHint(isVisibleToUser)
    // Unlike the lifecycle callbacks, this path sends without checking the previous hint; the flag
    // inside sendStartActivity and sendEndActivity stops duplicate starts or ends.
    if (isVisibleToUser) {
      this@EneideCategoryGridFragment.isVisibleToUser = true
      sendStartActivity()
    } else {
      sendEndActivity()
      this@EneideCategoryGridFragment.isVisibleToUser = false
    }
  }

  fun sendStartActivity() {
    // Repeated triggers from resume, the visibility hint and fulfilment send one start only, until
    // sendEndActivity resets the flag.
    if (!isAnalyticsStartActivity && isFragmentInitialized) {
      val tag = analyticsScreenName
      Smartable.log.let {
        if (it.isDebugEnabled) it.debug("Starts the activity with analytics tag '$tag'")
      }
      // Both senders get the same tag and extras, and an opening event is logged with the
      // subcategory name, which is null in favourites mode.
      EpresseApplication.getEpresseAnalyticsSender().onStartActivity(activity, tag, analyticsExtraInfo)
      EpresseApplication.getBatchAnalyticsSender().onStartActivity(activity, tag, analyticsExtraInfo)
      EpresseApplication.getBatchAnalyticsSender().logEvent(
        EpresseApplication.BatchEventName.ouverture_sous_categorie.name,
        currentSubCategoryName,
        null
      )
      isAnalyticsStartActivity = true
    }
  }

  fun sendEndActivity() {
    // Ends only an activity that was started, then clears the flag so the next start can go
    // through.
    if (isAnalyticsStartActivity && isFragmentInitialized) {
      Smartable.log.let {
        if (it.isDebugEnabled) it.debug("Ends the activity with analytics tag '" + analyticsScreenName + "'")
      }
      EpresseApplication.getEpresseAnalyticsSender().onEndActivity(activity)
      EpresseApplication.getBatchAnalyticsSender().onEndActivity(activity)
      isAnalyticsStartActivity = false
    }
  }

  companion object {
  }

}
