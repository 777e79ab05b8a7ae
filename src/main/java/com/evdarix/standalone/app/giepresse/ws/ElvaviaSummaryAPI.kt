package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.bo.elvavia.Summary
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * A helper class that retrieves the structure of a given issue
 */
interface ElvaviaSummaryAPI {

	/**
	 * The path is built from the PUC and issue number, e.g. 12 and 345 give
	 * api/document/12/345/xmlv3/toc.
	 */
	@GET("api/document/{puc}/{number}/xmlv3/toc")
	fun getSummary(@Path("puc") puc: Int, @Path("number") number: Int): Call<Summary>

	/**
	 * Empty companion object, kept so extensions can be declared on the interface.
	 */
	companion object

}
