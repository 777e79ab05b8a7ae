/*
 * Declares the HTTP endpoints of one remote service as a Retrofit interface, so Retrofit can
 * generate the client that builds and sends each request. Each method only describes a request.
 * The returned Call does nothing until it is executed or enqueued, and each Call can run once.
 * Most of the paths are relative, so they resolve against the Retrofit base URL. getAuthToken can
 * carry an anonymous token in a header, and the user, cloud, DRM, purchase and right calls carry a
 * user token in "x-user-token".
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.bo.elvavia.AnonTokenRequest
import com.evdarix.standalone.app.giepresse.bo.elvavia.AnonTokenResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.AuthTokenRequest
import com.evdarix.standalone.app.giepresse.bo.elvavia.AuthTokenResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.Categories
import com.evdarix.standalone.app.giepresse.bo.elvavia.CheckDeviceResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.LockDeviceResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.bo.elvavia.PurchaseRequest
import com.evdarix.standalone.app.giepresse.bo.elvavia.PurchaseResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.TopArticles
import com.evdarix.standalone.app.giepresse.bo.elvavia.UnlockDeviceRequest
import com.evdarix.standalone.app.giepresse.bo.elvavia.UnlockRequest
import com.evdarix.standalone.app.giepresse.bo.elvavia.UnlockResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.UserInfoResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ElvaviaAPI {
    /**
     * Both path values are URL-encoded into the path, so a categorySlug of "a b" becomes "a%20b".
     */
    @GET("api/v1/app/286/flux/panorama/category/{categorySlug}/{numberOfItems}")
    fun getNewsFirstPage(
        @Path("categorySlug") categorySlug: String,
        @Path("numberOfItems") numberOfItems: Int
    ): Call<NewsFirstPage>

    /**
     * The highlightPost argument is sent under the query name "top", for example issueId=5 with
     * highlightPost=3 gives ".../issue/5/articles?top=3".
     */
    @GET("api/v1/app/286/issue/{issueId}/articles")
    fun getTopArticles(
        @Path("issueId") issueId: Int,
        @Query("top") highlightPost: Int,
    ): Call<TopArticles>

    /**
     * If the caller gives no token, an empty string is passed as the anonymous-token header value;
     * the request object is serialized as the body by the configured converter.
     */
    @POST("api/v1/app/286/user/login")
    fun getAuthToken(
        @Header("x-anonymous-token") anonymousToken: String = "",
        @Body params: AuthTokenRequest
    ): Call<AuthTokenResponse>

    @POST("api/v1/app/286/anonymous-token")
    fun getAnonymousToken(
        @Body deviceRannsAuthId: AnonTokenRequest
    ): Call<AnonTokenResponse>

    /**
     * Retrofit leaves out any query parameter whose value is null, so only non-null options reach
     * the server. with_category and cover_size always have values and are always sent. A list is
     * sent as one repeated key, so category=listOf(3, 7) gives "category=3&category=7", and an
     * empty list adds nothing.
     */
    @GET("api/v1/app/286/user/cloud")
    fun getCloud(
        @Header("x-user-token") token: String = "",
        @Query("page") page: Int? = null,
        @Query("publication_id") publicationId: Int? = null,
        @Query("per_page") perPage: Int? = null,
        @Query("order") order: String? = null,
        @Query("category") category: List<Int>? = null,
        @Query("with_category") withCategory: Boolean = true,
        @Query("nb_by_pub") nbByPub: Int? = null,
        @Query("with_group") withGroup: Boolean? = null,
        @Query("with_persist") withPersist: Boolean? = null,
        @Query("get_count") getCount: Boolean? = null,
        @Query("cover_size") coverSize: String = "medium",
    ): Call<Publications>


    /**
     * main_only defaults to true, so main-only categories are asked for unless the caller passes
     * false explicitly.
     */
    @GET("api/v1/app/286/store/{store}/categories")
    fun getCategories(
        @Path("store") store: Int,
        @Query("with_publications") withPublications: Boolean? = null,
        @Query("nb_pub_by_category") nbCategory: Int? = null,
        @Query("publication_order") publicationOrder: String? = null,
        @Query("category_order") categoryOrder: String? = null,
        @Query("main_only") mainOnly: Boolean = true,
        @Query("cover_size") coverSize: String = "medium",
    ): Call<Categories>

    /**
     * Unlike getCloud, nb_by_pub has a non-null default of 30, so it is always sent, along with
     * with_addons, with_right=false and with_pricing.
     */
    @GET("api/v1/app/286/store/{store}/publications/{publicationId}")
    fun getPublications(
        @Path("store") store: Int,
        @Path("publicationId") publicationId: Int,
        @Query("page") page: Int? = null,
        @Query("per_page") perPage: Int? = null,
        @Query("order") order: String? = null,
        @Query("category") category: List<String>? = null,
        @Query("with_category") withCategory: Boolean = true,
        @Query("nb_by_pub") nbByPub: Int = 30,
        @Query("with_group") withGroup: Boolean? = null,
        @Query("main_only") mainOnly: Boolean? = null,
        @Query("with_addons") withAddons: Boolean = true,
        @Query("with_right") withRight: Boolean = false,
        @Query("with_pricing") withPricing: Boolean = true,
        @Query("cover_size") coverSize: String = "medium",
    ): Call<Publications>

    /**
     * No query options are added here; only the two path values shape the request.
     */
    @GET("api/v1/app/286/store/{store}/edition-group/{editionGroupId}")
    fun getEditionGroup(
        @Path("store") store: Int,
        @Path("editionGroupId") editionGroup: Int,
    ): Call<Publications>

    /**
     * publicationId is a String that defaults to "-", so callers who know only the issue can fill
     * the path segment without an id. has_right=false and with_right=false are always sent here.
     */
    @GET("api/v1/app/286/store/{store}/publications/{publicationId}/issues/{issueId}")
    fun getIssue(
        @Path("store") store: Int,
        @Path("publicationId") publicationId: String = "-",
        @Path("issueId") issueId: Int,
        @Query("page") page: Int? = null,
        @Query("per_page") perPage: Int? = null,
        @Query("order") order: String? = null,
        @Query("category") category: List<String>? = null,
        @Query("with_category") withCategory: Boolean? = null,
        @Query("nb_by_pub") nbByPub: Int? = null,
        @Query("with_group") withGroup: Boolean? = null,
        @Query("main_only") mainOnly: Boolean? = null,
        @Query("with_addons") withAddons: Boolean = true,
        @Query("with_pricing") withPricing: Boolean = true,
        @Query("with_offer") withOffer: Boolean = true,
        @Query("with_right") withRight: Boolean = false,
        @Query("has_right") hasRight: Boolean = false,
        @Query("cover_size") coverSize: String = "medium",
    ): Call<Publications>

    /**
     * This call shares the path of getIssue but adds the user token header and defaults with_right
     * to true. Its has_right is nullable and defaults to null, so that parameter is left out
     * unless the caller sets it.
     */
    @GET("api/v1/app/286/store/{store}/publications/{publicationId}/issues/{issueId}")
    fun getIssueWithRight(
        @Header("x-user-token") token: String = "",
        @Path("store") store: Int,
        @Path("publicationId") publicationId: String = "-",
        @Path("issueId") issueId: Int,
        @Query("page") page: Int? = null,
        @Query("per_page") perPage: Int? = null,
        @Query("order") order: String? = null,
        @Query("category") category: List<String>? = null,
        @Query("with_category") withCategory: Boolean? = null,
        @Query("nb_by_pub") nbByPub: Int? = null,
        @Query("with_group") withGroup: Boolean? = null,
        @Query("main_only") mainOnly: Boolean? = null,
        @Query("with_addons") withAddons: Boolean = true,
        @Query("with_pricing") withPricing: Boolean = true,
        @Query("with_right") withRight: Boolean = true,
        @Query("with_offer") withOffer: Boolean = true,
        @Query("has_right") hasRight: Boolean? = null,
        @Query("cover_size") coverSize: String = "medium",
    ): Call<Publications>

    /**
     * The caller supplies the whole URL, and Retrofit resolves a relative value against the base
     * URL.
     */
    @GET
    fun getDataWithIssue(
        @Url url: String
    ): Call<Publications>

    @GET("api/v1/app/286/store/{store}/user/info")
    fun getUserInfo(
        @Header("x-user-token") token: String = "",
        @Path("store") store: Int
    ): Call<UserInfoResponse>

    @GET("api/v1/app/286/drm/checkdevice")
    fun checkDevice(
        @Header("x-user-token") token: String = ""
    ): Call<CheckDeviceResponse>

    @POST("api/v1/app/286/drm/lockdevice")
    fun lockDevice(
        @Header("x-user-token") token: String = ""
    ): Call<LockDeviceResponse>

    /**
     * Declaring Call<Void> means any response body is discarded; only status and headers tell the
     * caller the outcome.
     */
    @POST("api/v1/app/286/drm/unlockdevice")
    fun unlockDevice(
        @Header("x-user-token") token: String = "",
        @Body params: UnlockDeviceRequest
    ): Call<Void>

    /**
     * The offer and store ids go in the path while the purchase details go in the body, so both
     * must match for the same purchase.
     */
    @POST("api/v1/app/286/store/{store}/purchase/google/offer/{offerId}")
    fun purchase(
        @Header("x-user-token") token: String = "",
        @Body params: PurchaseRequest,
        @Path("store") store: Int,
        @Path("offerId") offerId: Int
    ): Call<PurchaseResponse>

    /**
     * The UnlockRequest is posted to the store's "save/cloud" endpoint, and the reply is converted
     * into an UnlockResponse.
     */
    @POST("api/v1/app/286/store/{store}/save/cloud")
    fun unlockRight(
        @Header("x-user-token") token: String = "",
        @Path("store") store: Int,
        @Body params: UnlockRequest
    ): Call<UnlockResponse>
}
