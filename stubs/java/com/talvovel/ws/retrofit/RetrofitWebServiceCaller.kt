// Replacement for the maker's Retrofit service library (com.talvovel.ws.retrofit), written from its callers
// (ws/ElvaviaServices.kt, ws/ElvaviaSummaryServices.kt, ws/PanoramaServices.kt): a Retrofit service over OkHttp with
// a response cache on disk that each call reads and writes according to its cache policy.
package com.talvovel.ws.retrofit

import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.ws.WebServiceClient
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.security.MessageDigest

abstract class RetrofitWebServiceCaller<API>(
    private val apiClass: Class<API>,
    private val baseUrl: String,
    private val builtInCache: BuiltInCache?
) {

    enum class FetchPolicyType {
        /** The cached answer while it is fresh, else the network (and the cached answer when the network fails). */
        CACHE_THEN_NETWORK,
        /** The network only; the answer is still cached when the policy has a max age. */
        ONLY_NETWORK,
        /** The cached answer only, whatever its age. */
        ONLY_CACHE
    }

    /** The policy of the calls made without one. */
    class BuiltInCache(val fetchPolicy: FetchPolicyType, val maxAge: Int)

    /**
     * @param maxAge the age in seconds under which a cached answer is used; 0 means the answer is not cached
     * @param skipIfCacheIsYoungerThanXDays the age in days under which a cached answer is used as well
     * @param cacheUrl a key under which the answer is cached instead of the request URL
     */
    class CachePolicy(
        val fetchPolicy: FetchPolicyType,
        val maxAge: Int,
        val skipIfCacheIsYoungerThanXDays: Int = 0,
        val cacheUrl: String? = null
    )

    companion object {
        const val CUSTOM_CACHE_KEY_PREFIX = "https://default.customkeycache.smart/"

        private val JSON = "application/json; charset=UTF-8".toMediaType()
    }

    protected val log: Logger = LoggerFactory.getInstance(javaClass)

    private var cacheDirectory: File? = null

    private var cacheMaxSize = 0L

    /** The Retrofit proxy of the API, built on first use, once the subclass is set up. */
    val service: API by lazy {
        val clientBuilder = OkHttpClient.Builder()
        setupNetworkInterceptors()?.forEach { clientBuilder.addNetworkInterceptor(it) }
        setupAuthenticator()?.let { clientBuilder.authenticator(it) }
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(clientBuilder.build())
            .addConverterFactory(BodyTextConverterFactory())
            .build()
            .create(apiClass)
    }

    /** The keys of the cached answers. */
    val cacheUrls: Iterable<String>
        get() = synchronized(this) {
            cacheDirectory?.listFiles()?.mapNotNull { readEntry(it)?.first } ?: emptyList()
        }

    abstract fun hasConnectivity(): Boolean

    protected abstract fun <T> mapResponseToObject(responseBody: String?, clazz: Class<T>): T?

    /** The text of a request body. */
    protected abstract fun writeRequestBody(value: Any): String

    open fun setupNetworkInterceptors(): List<Interceptor>? = null

    open fun setupAuthenticator(): Authenticator? = null

    /** Keeps the cached answers in the folder [dbName] of [dbLocation], up to [maxSize] bytes. */
    fun setupCache(dbLocation: File, dbName: String, maxSize: Long) {
        synchronized(this) {
            cacheDirectory = File(dbLocation, dbName).apply { mkdirs() }
            cacheMaxSize = maxSize
        }
    }

    fun removeEntryFromCache(url: String) {
        synchronized(this) {
            cacheDirectory?.let { File(it, fileName(url)).delete() }
        }
    }

    @Throws(IOException::class)
    fun <T> execute(clazz: Class<T>, call: Call<T>, cachePolicy: CachePolicy? = null): T {
        val responseBody = execute(call, cachePolicy ?: defaultCachePolicy())
        return mapResponseToObject(responseBody, clazz) ?: throw IOException("No ${clazz.simpleName} in the answer of '${call.request().url}'")
    }

    /** @return the text of the answer */
    @Throws(IOException::class)
    fun execute(call: Call<*>, cachePolicy: CachePolicy): String {
        val key = cachePolicy.cacheUrl?.let { CUSTOM_CACHE_KEY_PREFIX + it } ?: call.request().url.toString()
        val cached = synchronized(this) { cacheDirectory?.let { readEntry(File(it, fileName(key))) } }
        if (cachePolicy.fetchPolicy == FetchPolicyType.ONLY_CACHE) {
            return cached?.third ?: throw IOException("No cached answer for '$key'")
        }
        if (cachePolicy.fetchPolicy == FetchPolicyType.CACHE_THEN_NETWORK && cached != null) {
            val age = System.currentTimeMillis() - cached.second
            val freshness = maxOf(cachePolicy.maxAge * 1000L, cachePolicy.skipIfCacheIsYoungerThanXDays * 86_400_000L)
            if (age < freshness || hasConnectivity() == false) {
                if (log.isDebugEnabled) log.debug("Answering '$key' from the cache")
                return cached.third
            }
        }
        if (hasConnectivity() == false) {
            throw IOException("No connectivity for '$key'")
        }
        val body = try {
            val response = call.execute()
            if (response.isSuccessful == false) {
                throw WebServiceClient.CallException("The call to '${call.request().url}' failed with the status ${response.code()}", response.code())
            }
            when (val content = response.body() as Any?) {
                null -> ""
                is ResponseBody -> content.use { it.string() }
                else -> content.toString()
            }
        } catch (exception: IOException) {
            if (cachePolicy.fetchPolicy == FetchPolicyType.CACHE_THEN_NETWORK && cached != null) {
                if (log.isWarnEnabled) log.warn("The call to '$key' failed: answering from the cache", exception)
                return cached.third
            }
            throw exception
        }
        if (cachePolicy.maxAge > 0) {
            writeEntry(key, body)
        }
        return body
    }

    /** @return the raw answer of the network, which is not cached */
    @Throws(IOException::class)
    fun executeResponse(call: Call<*>, cachePolicy: CachePolicy): okhttp3.Response? {
        if (hasConnectivity() == false) {
            throw IOException("No connectivity for '${call.request().url}'")
        }
        return call.execute().raw()
    }

    private fun defaultCachePolicy() =
        builtInCache?.let { CachePolicy(it.fetchPolicy, it.maxAge) } ?: CachePolicy(FetchPolicyType.ONLY_NETWORK, 0)

    private fun fileName(key: String): String =
        MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    /** An entry is its key on the first line, the time it was written on the second, then the answer. */
    private fun readEntry(file: File): Triple<String, Long, String>? {
        if (file.isFile == false) {
            return null
        }
        val text = file.readText()
        val firstLineEnd = text.indexOf('\n')
        val secondLineEnd = text.indexOf('\n', firstLineEnd + 1)
        if (firstLineEnd < 0 || secondLineEnd < 0) {
            return null
        }
        val timestamp = text.substring(firstLineEnd + 1, secondLineEnd).toLongOrNull() ?: return null
        return Triple(text.substring(0, firstLineEnd), timestamp, text.substring(secondLineEnd + 1))
    }

    private fun writeEntry(key: String, body: String) {
        synchronized(this) {
            val directory = cacheDirectory ?: return
            File(directory, fileName(key)).writeText("$key\n${System.currentTimeMillis()}\n$body")
            // The oldest answers go first when the cache is over its size
            val files = directory.listFiles()?.sortedBy { it.lastModified() }?.toMutableList() ?: return
            var size = files.sumOf { it.length() }
            while (size > cacheMaxSize && files.size > 1) {
                val oldest = files.removeAt(0)
                size -= oldest.length()
                oldest.delete()
            }
        }
    }

    /** Answers are read as text, mapped later by [mapResponseToObject]; request bodies go through [writeRequestBody]. */
    private inner class BodyTextConverterFactory : Converter.Factory() {

        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> =
            Converter<ResponseBody, String> { body -> body.use { it.string() } }

        override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>,
                                          retrofit: Retrofit): Converter<*, RequestBody> =
            Converter<Any, RequestBody> { value -> writeRequestBody(value).toRequestBody(JSON) }
    }

}
