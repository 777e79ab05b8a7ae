/*
 * Declares the Retrofit call that PanoramaServices runs to fetch one issue's articles.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.bo.elvavia.ArticlesResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PanoramaAPI {

	/**
	 * The id is sent as a query parameter.
	 */
	@GET("api/article")
	fun getArticles(@Query("phenix_issue_id") phenixIssueId: Int): Call<ArticlesResponse>

	companion object

}
