/*
 * Wraps a Retrofit service interface in a Jackson-based web-service caller that fetches tokens,
 * catalogue data, user rights, purchases, the cloud library and device locks from a remote API.
 * Construction sets up an on-disk response cache and configures one shared Jackson mapper, and
 * every typed call is decoded through mapResponseToObject. Each token call runs in two steps: a
 * get...Response method fetches the raw body over the network only, then a process... method
 * parses it and stores the resulting AccessToken in tokenProvider. Catalogue reads pick
 * cache-then-network or network-only through getCachePolicyToApply, while account, purchase and
 * device calls use network-only with maxAge 0. cleanAfterLogout removes cached entries whose URLs
 * match issue or user-library patterns.
 */
package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import android.provider.Settings

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener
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
import com.evdarix.standalone.app.giepresse.db.AccessToken
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.moczul.ok2curl.CurlInterceptor
import com.talvovel.droid4me.cache.Values
import com.talvovel.droid4me.ext.json.jackson.JacksonExceptions
import com.talvovel.droid4me.ws.WebServiceClient
import com.talvovel.ws.retrofit.JacksonRetrofitWebServiceCaller
import com.talvovel.ws.retrofit.RetrofitWebServiceCaller

import java.io.IOException
import java.util.regex.Pattern

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Open caller bound to ElvaviaAPI whose base policy is cache-then-network with maxAge 3600; calls
 * that pass no CachePolicy of their own are left to the base caller's defaults. storeType supplies
 * the store id sent with most catalogue and rights requests, and tokenProvider is shared with the
 * interceptor, the authenticator and both token-processing methods.
 */
open class ElvaviaServices(
    context: Context,
    @JvmField val storeType: StoreType,
    @JvmField val connectivityListener: EpresseConnectivityListener,
    @JvmField val tokenProvider: TokenProvider,
    @JvmField val userDatabase: UserDatabase
) : JacksonRetrofitWebServiceCaller<ElvaviaAPI>(
    ElvaviaAPI::class.java,
    Hosts.url("https://service.example"),
    cachePolicy = RetrofitWebServiceCaller.BuiltInCache(
        fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.CACHE_THEN_NETWORK,
        maxAge = 3600
    )
) {

    /**
     * Registers every Jackson module found on the classpath; the deserialization features are
     * switched on in init, so the mapper only has its final settings once construction has
     * finished.
     */
    @JvmField
    val mapper = ObjectMapper().findAndRegisterModules()

    /**
     * Android's per-device identifier, read once at construction; getAuthTokenResponse passes it
     * on when it must refresh the external token.
     */
    @JvmField
    val deviceId: String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    /**
     * The cast needs the application context to be an EpresseApplication, otherwise construction
     * fails with ClassCastException; the value is sent in every anonymous token request.
     */
    @JvmField
    val deviceToken: String =
        (context.applicationContext as EpresseApplication).getDeviceToken()

    init {
        // The response cache lives in the app's private files directory, so it survives process
        // restarts until entries are removed or the size cap evicts them.
        setupCache(
            dbLocation = context.filesDir,
            dbName = "eneide-cache.db",
            maxSize = 45_000_000 // a little bit less than 50MB
        )
        // With these settings an empty JSON array [] in an object slot reads as null, a lone value
        // such as "a" fills a list field as ["a"], and enum names match regardless of case, e.g.
        // "free" or "FREE".
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT)
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
    }

    @Throws(JacksonExceptions.JacksonParsingException::class)
    public override fun <T> mapResponseToObject(
        responseBody: String?,
        clazz: Class<T>
    ): T? {
        // Any exception from readValue is rethrown as JacksonParsingException, so callers see a
        // single exception type; a body holding the JSON literal null decodes to null rather than
        // failing.
        return try {
            mapper.readValue(responseBody, clazz);
        } catch (e: Exception) {
            throw JacksonExceptions.JacksonParsingException(e)
        }
    }

    override fun setupNetworkInterceptors(): List<Interceptor> {
        // Network interceptors run in list order, so TokenInterceptor handles each request first
        // and the curl logger then sees the request as TokenInterceptor passed it on; the curl
        // text is built for every request but only logged when debug is on.
        return listOf(TokenInterceptor(tokenProvider, this),
            CurlInterceptor { message: String ->
                if (log.isDebugEnabled) {
                    log
                        .debug("Executing request =\n$message\n")
                }
            }
        )
    }

    /**
     * OkHttp invokes this authenticator when a response carries an authentication challenge,
     * giving it the same tokenProvider and this caller to work with.
     */
    override fun setupAuthenticator(): Authenticator? {
        return EneideAuthenticator(tokenProvider, this)
    }

    override fun hasConnectivity(): Boolean {
        // The caller asks this before going to the network, so connectivity is judged by the app's
        // listener and not by OkHttp itself.
        return connectivityListener.hasConnectivity()
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getAnonToken(): String? {
        // Returns the raw anonymous token string, or null when the response carries none; as a
        // side effect tokenProvider holds the new token.
        return processAnonTokenResponse(getAnonTokenResponse())
    }

    @Throws(JacksonExceptions.JacksonParsingException::class)
    fun processAnonTokenResponse(responseBody: String?): String? {
        if (log.isDebugEnabled) {
            log.debug("Processing a new Anon token response")
        }
        // A null body, parse failure or missing anonToken field leaves tokenProvider unchanged;
        // parse failures surface as JacksonParsingException instead of null.
        val response = mapResponseToObject(responseBody, AnonTokenResponse::class.java)
        val tokenData = response?.anonToken
        if (tokenData != null) {
            val token = AccessToken.createAnonToken(tokenData)
            tokenProvider.setAnonToken(token)
            return tokenData
        }
        return null
    }

    @Throws(IOException::class)
    fun getAnonTokenResponse(): String {
        // The device token from the application is the only credential sent; maxAge 0 with
        // network-only means a token is never served from the response cache.
        val request = AnonTokenRequest.createTokenRequest(deviceToken)
        return this.execute(
            service.getAnonymousToken(request),
            CachePolicy(
                fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK,
                maxAge = 0
            )
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class, Values.CacheException::class)
    fun getAuthToken(): String? {
        // Same fetch-then-store sequence as getAnonToken, but for the authenticated token.
        return processAuthTokenResponse(getAuthTokenResponse())
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class, Values.CacheException::class)
    fun getAuthTokenResponse(): String {
        // A missing reminder token is replaced by an empty string so the refresh call below always
        // receives a non-null value.
        val reminderToken = userDatabase.getReminderToken() ?: ""
        // The stored Epresse token is preferred; only when none exists is the external token
        // refreshed through EpresseServices, and if any step of that chain yields null the request
        // goes out with an empty token string.
        var tokenToUse: String? = tokenProvider.getEpresseToken()?.token
        if (tokenToUse == null) {
            tokenToUse =
                EpresseServices.getInstance().refreshExtToken(deviceId, reminderToken)?.data?.extToken
                    ?: ""
        }
        val request = AuthTokenRequest(tokenToUse)
        return this.execute(
            service.getAuthToken(
                params = request
            ),
            CachePolicy(
                fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK,
                maxAge = 0
            )
        )
    }

    @Throws(JacksonExceptions.JacksonParsingException::class)
    fun processAuthTokenResponse(responseBody: String?): String? {
        if (log.isDebugEnabled) {
            log.debug("Processing a new Auth token response")
        }
        // Mirrors processAnonTokenResponse: a null body or missing authToken returns null and
        // leaves the stored auth token in place.
        val response = mapResponseToObject(responseBody, AuthTokenResponse::class.java)
        val tokenData = response?.authToken
        if (tokenData != null) {
            val token = AccessToken.createAuthToken(tokenData)
            tokenProvider.setAuthToken(token)
            return tokenData
        }
        return null
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getNewsFirstPage(newsFirstPageCategorySlug: String = "a-la-une", count: Int = 6, useCache: Boolean = true): NewsFirstPage? {
        return this.execute(
            NewsFirstPage::class.java,
            service.getNewsFirstPage(newsFirstPageCategorySlug, count),
            getCachePolicyToApply(useCache)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getIssue(issueId: Int, useCache: Boolean): Publications? {
        // Logged-in users go to the rights-aware endpoint with maxAge 180 instead of the default
        // 3600, so rights-dependent issue data is kept for a much shorter time than the anonymous
        // variant.
        return if (userDatabase.isUserLoggedIn()) {
            this.execute(
                Publications::class.java,
                service.getIssueWithRight(
                    store = storeType.storeId,
                    issueId = issueId
                ),
                getCachePolicyToApply(useCache, 180)
            )
        } else {
            this.execute(
                Publications::class.java,
                service.getIssue(
                    store = storeType.storeId,
                    issueId = issueId
                ),
                getCachePolicyToApply(useCache)
            )
        }
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getPublication(publicationId: Int, useCache: Boolean): Publications? {
        // Store id comes from storeType; useCache only switches between cache-then-network and
        // network-only, the maxAge stays at 3600.
        return this.execute(
            Publications::class.java,
            service.getPublications(
                store = storeType.storeId,
                publicationId = publicationId,
            ),
            getCachePolicyToApply(useCache)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getCategories(isPromoted: Boolean = false, withDetails: Boolean = false, useCache: Boolean = true): Categories? {
        // The flags are translated, not passed through: getCategories() sends
        // withPublications=false and mainOnly=true, while withDetails=true sends mainOnly=false.
        return this.execute(
            Categories::class.java,
            service.getCategories(
                store = storeType.storeId,
                withPublications = isPromoted,
                mainOnly = !withDetails
            ),
            getCachePolicyToApply(useCache)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getTopArticles(publicationId:Int, useCache: Boolean): TopArticles? {
        // The number of top articles requested is fixed at 4 for every publication.
        return this.execute(
            TopArticles::class.java,
            service.getTopArticles(publicationId, 4),
            getCachePolicyToApply(useCache)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getDataWithIssue(issueId:Int, useCache: Boolean = false): Publications? {
        // Targets an absolute URL built from the issue id, e.g. issueId 42 ends in /issues/42, and
        // no per-call CachePolicy is passed here.
        return this.execute(
            Publications::class.java,
            service.getDataWithIssue(Hosts.url("https://store-api.example/api/v1/app/285/store/default/publications/-/issues/$issueId"))
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getEditionGroup(editionGroupId: Int, useCache: Boolean): Publications? {
        // Edition groups are looked up within the current store, using the shared cache switch.
        return this.execute(
            Publications::class.java,
            service.getEditionGroup(storeType.storeId, editionGroupId),
            getCachePolicyToApply(useCache)
        )
    }

    /**
     * User Right
     */
    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getUserInfo(): UserInfoResponse? {
        // User info reflects the current account, so it is always fetched from the network with
        // maxAge 0.
        return this.execute(
            UserInfoResponse::class.java,
            service.getUserInfo(
                store = storeType.storeId,
            ),
            CachePolicy(fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK, maxAge = 0)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun purchase(pubId: Int, productId: Int, receipt: String): PurchaseResponse? {
        // pubId goes out as the offerId path value while productId and the store receipt travel in
        // the request body.
        return this.execute(
            PurchaseResponse::class.java,
            service.purchase(
                params = PurchaseRequest(
                    productId,
                    receipt,
                ),
                store = storeType.storeId,
                offerId = pubId
            ),
            CachePolicy(fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK, maxAge = 0)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun unlockRight(code: Int): UnlockResponse? {
        // The unlock code travels in the body; like other rights calls it bypasses the cache.
        return this.execute(
            UnlockResponse::class.java,
            service.unlockRight(
                store = storeType.storeId,
                params = UnlockRequest(
                    code
                )
            ),
            CachePolicy(fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK, maxAge = 0)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun getCloudDownloads(publicationId: Int? = null, fromCache: Boolean = true): Publications? {
        // The cache key differs per publication: null gives "userLibrary" and 12 gives
        // "userLibrary?pubId=12", which is the same key getCloudDownloadsFromCache builds for that
        // publication.
        val cloudLibraryUrl: String = if (publicationId == null) {
            "userLibrary"
        } else {
            "userLibrary?pubId=$publicationId"

        }
        // Cache-first reads keep entries effectively without expiry by using Int.MAX_VALUE for
        // both age limits.
        val cachePolicy = if (fromCache) {
            CachePolicy(
                fetchPolicy = FetchPolicyType.CACHE_THEN_NETWORK,
                skipIfCacheIsYoungerThanXDays = Int.MAX_VALUE,
                maxAge = Int.MAX_VALUE,
                cacheUrl = cloudLibraryUrl
            )
        } else {
            // A forced refresh still names the same cacheUrl and an unbounded maxAge, so it
            // addresses the same entry the cache-first branch reads.
            CachePolicy(
                fetchPolicy = FetchPolicyType.ONLY_NETWORK,
                maxAge = Int.MAX_VALUE,
                cacheUrl = cloudLibraryUrl
            )
        }
        return this.execute(
            Publications::class.java,
            service.getCloud(
                publicationId = publicationId,
                nbByPub = if (publicationId == null) 1 else null,
                getCount = true,
                withGroup = true
            ),
            cachePolicy
        )
    }

    fun getCloudDownloadsFromCache(publicationId: Int): Publications? {
        // Never throws: any failure, including a cache miss surfacing as an exception, is logged
        // at warn level and turned into null.
        return try {
            // ONLY_CACHE keeps this lookup off the network; the key matches the one
            // getCloudDownloads builds for the same publicationId.
            val cachePolicy = CachePolicy(
                fetchPolicy = FetchPolicyType.ONLY_CACHE,
                skipIfCacheIsYoungerThanXDays = Int.MAX_VALUE,
                maxAge = Int.MAX_VALUE,
                cacheUrl = "userLibrary?pubId=$publicationId"
            )
            this.execute(
                Publications::class.java,
                service.getCloud(
                    publicationId = publicationId,
                    getCount = true,
                    withGroup = true),
                cachePolicy
            )
        } catch (e: Exception) {
            if (log.isWarnEnabled) {
                log.warn("Unable to get cached Cloud result for publicationId=$publicationId", e)
            }
            null
        }
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun checkDevice(): CheckDeviceResponse? {
        // Device checks are state on the server, so they use the network-only policy with maxAge
        // 0.
        return this.execute(
            CheckDeviceResponse::class.java,
            service.checkDevice(),
            CachePolicy(fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK, maxAge = 0)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun lockDevice(): LockDeviceResponse? {
        // Same network-only policy as checkDevice; the decoded LockDeviceResponse is returned to
        // the caller.
        return this.execute(
            LockDeviceResponse::class.java,
            service.lockDevice(),
            CachePolicy(fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK, maxAge = 0)
        )
    }

    @Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
    fun unlockDevice(deviceIds: List<String>): Response? {
        // Unlike the other calls this returns the raw OkHttp Response from executeResponse instead
        // of a decoded object, so the caller must read and close it.
        return this.executeResponse(
            service.unlockDevice(
                params = UnlockDeviceRequest(deviceIds)
            ),
            CachePolicy(fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK, maxAge = 0)
        )
    }


    companion object

    fun cleanAfterLogout() {
        // Pattern.quote makes the host URL match literally, so its dots are not wildcards;
        // matches() needs the whole URL, e.g. host +
        // "/api/v1/app/286/store/3/publications/-/issues/77?x=1" matches, but the same URL without
        // a "?" does not.
        val pattern =
            Pattern.compile(Pattern.quote(Hosts.url("https://service.example")) + "/api/v1/app/286/store/\\d+/publications/-/issues/\\d+\\?.*")
        // Covers both user-library keys, with and without a trailing ?pubId= followed by digits.
        val patternUserLibrary = Pattern.compile("(https://default.customkeycache.smart/userLibrary)(\\?pubId=\\d+)?")
        val urlsToCleanUp = mutableListOf<String>()
        // URLs are collected first and removed in a second loop, so removeEntryFromCache never
        // runs while cacheUrls is being iterated.
        cacheUrls.forEach { cacheUrl ->
            if (log.isDebugEnabled) {
                log.debug("We have cache item=$cacheUrl")
            }

            if (pattern.matcher(cacheUrl).matches() || patternUserLibrary.matcher(cacheUrl).matches()) {
                urlsToCleanUp.add(cacheUrl)
            }
        }
        if (log.isDebugEnabled) {
            log.debug("We have ${urlsToCleanUp.size} cache items to clean")
        }
        // Each matching entry is removed one by one; an empty list simply logs a count of 0 and
        // removes nothing.
        urlsToCleanUp.forEach {
            if (log.isDebugEnabled) {
                log.debug("We will clean cache item=$it")
            }
            removeEntryFromCache(it)
        }
    }

    /**
     * true gives CACHE_THEN_NETWORK and false gives ONLY_NETWORK; maxAge is applied unchanged in
     * both cases, 3600 unless a caller passes another value, as getIssue does with 180.
     */
    fun getCachePolicyToApply(
        cacheThenNetwork: Boolean,
        maxAge: Int = 3600
    ) = if (cacheThenNetwork) {
        CachePolicy(
            fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.CACHE_THEN_NETWORK,
            maxAge = maxAge
        )
    } else {
        CachePolicy(
            fetchPolicy = RetrofitWebServiceCaller.FetchPolicyType.ONLY_NETWORK,
            maxAge = maxAge
        )
    }
}
