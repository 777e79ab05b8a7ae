/*
 * Builds the publication list from the cloud downloads, replacing each publication that has issue
 * data and two or more issues with the first cached item for its id. Those cache lookups run
 * concurrently on the IO dispatcher, and runBlocking holds the calling thread until all of them
 * finish.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

fun ElvaviaServices.getPublicationsFromCloud(fromCache: Boolean): List<PublicationItem>? {
	return runBlocking(Dispatchers.Default) {
		val resultFromCloud: Publications? =
			withContext(Dispatchers.IO) { this@getPublicationsFromCloud.getCloudDownloads(fromCache = fromCache) }

		val finalPublications = mutableListOf<PublicationItem>()

		val deferredPublications = mutableListOf<Deferred<PublicationItem?>>()

		// A null response or a null item list gives an empty list rather than null.
		resultFromCloud?.publicationItems?.forEach { publication ->
			if (publication.issuesData != null && publication.nbIssues != null && publication.nbIssues!! >= 2) {
				// Falls back to the original publication when the cache has nothing for it
				deferredPublications.add(
						async(Dispatchers.IO) {
							this@getPublicationsFromCloud
								.getCloudDownloadsFromCache(publication.publicationId)?.publicationItems?.firstOrNull() ?: publication
						}
				)
			} else {
				finalPublications.add(publication)
			}
		}

		// Multi-issue entries are appended after the others, and each group keeps its input order.
		finalPublications.addAll(deferredPublications.mapNotNull { it.await() })

		finalPublications
	}
}
