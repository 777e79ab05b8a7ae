package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.bo.elvavia.ArticlesResponse
import com.moczul.ok2curl.CurlInterceptor
import com.talvovel.ws.retrofit.JacksonRetrofitWebServiceCaller
import com.talvovel.ws.retrofit.RetrofitWebServiceCaller
import okhttp3.Interceptor

/**
 * Same caching and logging setup as ElvaviaSummaryServices, but with a smaller 2 MB disk cache in
 * its own file.
 */
open class PanoramaServices(context: Context, val connectivityListener: EpresseConnectivityListener) :
	JacksonRetrofitWebServiceCaller<PanoramaAPI>(
		PanoramaAPI::class.java,
		Hosts.url("https://panorama-bo.elvavia.com"),
		cache = RetrofitWebServiceCaller.BuiltInCache(RetrofitWebServiceCaller.FetchPolicyType.CACHE_THEN_NETWORK, 3600)
	) {

	/**
	 * @param context the context to use
	 */
	init {
		// Use a disk cache
		setupCache(context.filesDir, "panorama-cache.db", 2_000_000L)
	}

	// Superclass public methods
	// -------------------------

	override fun hasConnectivity(): Boolean = connectivityListener.hasConnectivity()

	/**
	 * The curl text is only built into a log line when debug is enabled.
	 */
	override fun setupNetworkInterceptors(): List<Interceptor>? =
		listOf(CurlInterceptor { message ->
			if (log.isDebugEnabled) {
				log.debug("Executing request =\n$message\n")
			}
		})

	// Public methods
	// --------------

	/**
	 *
	 * @param phenixIssueId the Phenix issue identifier
	 * @param fromCache the information that states if the query will be fetched from potential cached information prior to a call to Elvavia
	 * @return the list of articles for the issue with the given identifier
	 */
	fun getArticles(phenixIssueId: Int, fromCache: Boolean): ArticlesResponse = execute(
		ArticlesResponse::class.java,
		service.getArticles(phenixIssueId),
		getCachePolicyToApply(fromCache)
	)

	/**
	 * With fromCache set to false, cached articles are ignored and the network is always called.
	 */
	fun getCachePolicyToApply(fromCache: Boolean): CachePolicy = if (fromCache) {
		CachePolicy(FetchPolicyType.CACHE_THEN_NETWORK, 3600)
	} else {
		CachePolicy(FetchPolicyType.ONLY_NETWORK, 3600)
	}

}
