/*
 * Shows the purchased issues of a single publication, chosen by the publicationIdExtra argument.
 * onCreateView reads the arguments, sets the filter type and the toolbar title. createWrapperList
 * then rebuilds the list from the view model's publications, sorts it by sorted text and toggles
 * the empty message.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import fr.epresse.android.R

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.my_detail_purchases_fragment, homeAsBack = true)
@AnalyticsLogger.AnalyticsEnabledLoggerAnnotation
class EneideDetailPurchaseFragment : EneideMyPurchasesFragment() {

  private var issueTitle: String? = null
  var publicationId: Int? = null
    private set

  override val isDetailScreen = true

  /**
   * While trash selection is on, back leaves that mode through the trash button instead of closing
   * the screen.
   */
  override fun onBackPressed(): Boolean {
    return if (isTrashSelected) {
      trash?.performClick()
      true
    } else {
      super.onBackPressed()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = super.onCreateView(inflater, container, savedInstanceState)
    issueTitle = arguments?.getString("issueTitleExtra")
    // Bundle.getInt gives 0 for a missing key, so publicationId is null only when there are no
    // arguments.
    publicationId = arguments?.getInt("publicationIdExtra")
    filterType =
      FilterType.values()[arguments?.getInt("filterTypeExtra", 0) ?: 0]

    toolbar?.title = issueTitle
    return view
  }

  private val currentWrappers: MutableList<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> = ArrayList()

  override fun createWrapperList(): List<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
    val start = System.currentTimeMillis()
    Smartable.log.debug("createWrapperList has been called")

    // Cleared first because the same list instance is refilled and returned on every call.
    currentWrappers.clear()
    val publications = viewModel.publications.value
    if (publications != null) {

      // With a null publicationId nothing matches, the list stays empty and the empty message
      // shows.
      val publicationInDb = publications.filter { m ->
        if (publicationId != null) {
          m.publicationId.equals(publicationId)
        } else false
      }

      // Each issue becomes one IssueWrapper sharing multiSelector, so a publication with 4 issues
      // gives 4 rows.
      publicationInDb.forEach { publication ->
        publication.issuesData?.forEach { issueData ->
          currentWrappers.add(
            MyPurchasesWrappers.IssueWrapper(
              MyPurchasesWrappers.IssueContainer(
                issueData,
                publication
              ), multiSelector
            )
          )
        }
      }
    }

    if (currentWrappers.size > 1) {
      currentWrappers.sortWith(
        EneideDetailPurchaseFragmentSortedTextComparator<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>>()
      )
    }
    displayEmptyListMessage(currentWrappers.size == 0)

    Smartable.log.debug("createWrapperList has finished in " + (System.currentTimeMillis() - start))
    return currentWrappers
  }
}
