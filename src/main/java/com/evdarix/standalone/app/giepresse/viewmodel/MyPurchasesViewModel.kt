package com.evdarix.standalone.app.giepresse.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evdarix.standalone.app.giepresse.app.LoadingAndErrorManager
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.ws.RegularElvaviaServices
import com.evdarix.standalone.app.giepresse.ws.getPublicationsFromCloud
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory

/**
 * Loads the user's purchased publications into publications, keeping only those with issues.
 */
class MyPurchasesViewModel(
    val services: RegularElvaviaServices
) : ViewModel(), EpresseViewModel {

    private val log: Logger = LoggerFactory.getInstance("MyPurchasesViewModel")

    override val loadingManager = LoadingAndErrorManager()

    /**
     * Remembered so retry repeats the last call with the same cache choice.
     */
    private var fromCache: Boolean = true
    override var retryAction: ViewModelAction? = null

    private val mutablePublications = MutableLiveData<List<Publications.PublicationItem>>()

    val publications: LiveData<List<Publications.PublicationItem>> = mutablePublications

    /**
     * Only a RefreshPurchases action is replayed; any other action is ignored.
     */
    override fun retry() {
        val action = retryAction
        if (action is RefreshPurchases) {
            getPurchases(fromCache, action.publicationId)
        }
    }

    /**
     * Get the publications / issues bought by the current user
     * @param fromCache if possible, use cache
     * @param publicationId the ID of the publication from which we want to refresh the issues
     */
    fun getPurchases(fromCache: Boolean, publicationId: Int?) {
        log.debug("getPurchases($fromCache) is called")

        this.fromCache = fromCache

        runAsync(retryAction = RefreshPurchases(publicationId), backgroundWork = {
            val purchases = if (publicationId != null) {
                // Look up the publication in the cached downloads
                var cloudDownloads = services.getCloudDownloads(fromCache = true)
                // The cached list is checked first so a network refresh happens only for a
                // publication known to have issues.
                var publication = cloudDownloads?.publicationItems?.find { it.publicationId == publicationId }

                // Ignore the publication when it has no issue
                if (publication != null) {
                    // nbIssues wins over the issue list size; with neither the publication counts
                    // as empty.
                    val nbPubs = publication.nbIssues ?: publication.issuesData?.size ?: 0
                    if (nbPubs < 1) {
                        publication = null
                    }
                }
                // Refresh the downloads of the publication when it has issues
                if (publication != null) {
                    // If this refresh returns null, the cached downloads are kept.
                    val cloudDownloadsNotFromCache = services.getCloudDownloads(publicationId, this.fromCache)
                    if (cloudDownloadsNotFromCache != null) {
                        cloudDownloads = cloudDownloadsNotFromCache
                    }
                }
                if (cloudDownloads != null) {
                    cloudDownloads.publicationItems
                } else {
                    null
                }
            }
            else {
                // Without a publication ID, or when the lookup finds nothing, the full purchase
                // list is fetched below.
                null
            }
            purchases ?: this.services.getPublicationsFromCloud(fromCache = this.fromCache) ?: emptyList()
        }, callback = { purchases: List<Publications.PublicationItem> ->
            // Use the cache again for the next calls
            this.fromCache = true
            // Keep only the publications with issues, sorted by purchase date
            val list = mutableListOf<Publications.PublicationItem>()
            purchases.forEach { item ->
                if (item.issuesData?.isNotEmpty() == true) {
                    list.add(item)
                }
            }
            mutablePublications.value = list.toList().sortedWith(LatestPurchaseDateComparator())
            log.debug("getPurchases($fromCache) has finished called")
        }
        )
    }
}
