package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
import com.evdarix.standalone.app.giepresse.bo.elvavia.Summary
import com.moczul.ok2curl.CurlInterceptor
import com.talvovel.ws.retrofit.JacksonRetrofitWebServiceCaller
import com.talvovel.ws.retrofit.RetrofitWebServiceCaller
import okhttp3.Interceptor

/**
 * A helper class that retrieves the structure of a given issue
 */
open class ElvaviaSummaryServices(context: Context, val connectivityListener: EpresseConnectivityListener) :
	JacksonRetrofitWebServiceCaller<ElvaviaSummaryAPI>(
		ElvaviaSummaryAPI::class.java,
		Hosts.url("https://pressview5.elvavia.com"),
		cache = RetrofitWebServiceCaller.BuiltInCache(RetrofitWebServiceCaller.FetchPolicyType.CACHE_THEN_NETWORK, 3600)
	) {

	/**
	 * Creates a [ElvaviaSummaryServices] instance
	 *
	 * @param context the context to use
	 */
	init {
		// Use a disk cache
		setupCache(context.filesDir, "eneide-summary-cache.db", 10_000_000L)
	}

	// Superclass public methods
	// -------------------------

	override fun hasConnectivity(): Boolean = connectivityListener.hasConnectivity()

	/**
	 * Logs each request as a curl command, but only when debug logging is enabled.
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
	 * Retrieves from Elvavia the summary of a document (i.e. a news)
	 *
	 * @param puc the PUC identifier
	 * @param number the issue number
	 * @param fromCache the information that states if the query will be fetched from potential cached information prior to a call to Elvavia
	 * @return the summary structure of the request document (i.e. a news)
	 */
	fun getSummary(puc: Int, number: Int, fromCache: Boolean): Summary = execute(
		Summary::class.java,
		service.getSummary(puc, number),
		getCachePolicyToApply(fromCache)
	)

	/**
	 * Both branches keep the 3600 second lifetime; only the fetch order differs, so passing false
	 * skips the cache and always hits the network.
	 */
	fun getCachePolicyToApply(fromCache: Boolean): CachePolicy = if (fromCache) {
		CachePolicy(FetchPolicyType.CACHE_THEN_NETWORK, 3600)
	} else {
		CachePolicy(FetchPolicyType.ONLY_NETWORK, 3600)
	}

}
