// Replacement for the maker's Retrofit service library (com.talvovel.ws.retrofit), written from its callers
// (ws/ElvaviaServices.kt, ws/ElvaviaSummaryServices.kt, ws/PanoramaServices.kt): the service whose JSON is read and
// written with Jackson.
package com.talvovel.ws.retrofit

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.talvovel.droid4me.ext.json.jackson.JacksonExceptions

/**
 * The callers name the policy of the calls made without one either [cache] or [cachePolicy].
 */
abstract class JacksonRetrofitWebServiceCaller<API>(
    apiClass: Class<API>,
    baseUrl: String,
    cache: BuiltInCache? = null,
    cachePolicy: BuiltInCache? = null
) : RetrofitWebServiceCaller<API>(apiClass, baseUrl, cachePolicy ?: cache) {

    /** Registers the Jackson modules on the class path (Kotlin, Joda...). */
    protected val jacksonMapper: ObjectMapper = ObjectMapper().findAndRegisterModules()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    @Throws(JacksonExceptions.JacksonParsingException::class)
    override fun <T> mapResponseToObject(responseBody: String?, clazz: Class<T>): T? {
        return try {
            jacksonMapper.readValue(responseBody, clazz)
        } catch (exception: Exception) {
            throw JacksonExceptions.JacksonParsingException(exception)
        }
    }

    override fun writeRequestBody(value: Any): String = jacksonMapper.writeValueAsString(value)

}
