/*
 * An OkHttp interceptor that fills in blank anonymous and user token headers before a request is
 * sent, then records or rewrites results from the response. A header is filled only when it is
 * present but blank, and absent headers are left alone. Each token comes from the TokenProvider
 * first and falls back to ElvaviaServices.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.db.AccessToken
import com.talvovel.droid4me.log.LoggerFactory
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(private val tokenProvider: TokenProvider,
                       private val services: ElvaviaServices) : Interceptor {

    private val log = LoggerFactory.getInstance(TokenInterceptor::class.java)

    override fun intercept(chain: Interceptor.Chain): Response {
        if (log.isDebugEnabled) log.debug("Intercepting Request with path = ${chain.request().url}")

        val request = chain.request()
        // The builder stays null unless a token was injected. The second step reuses it, so both
        // headers end up on one rebuilt request.
        val requestBuilder = run {
            if (request.header("x-anonymous-token")?.isBlank() == true) {
                if (log.isDebugEnabled) log.debug("Anon Token is empty, we'll try to inject one...")
                val token = tokenProvider.getAnonToken()?.token ?: services.getAnonToken()
                token?.let {
                    request.newBuilder().apply {
                        header("x-anonymous-token", it)
                    }.also { if (log.isDebugEnabled) log.debug("Injected anon token !") }
                }
            } else null
        }.run {
            if (request.header("x-user-token")?.isBlank() == true) {
                if (log.isDebugEnabled) log.debug("Auth Token is empty, we'll try to inject one...")
                val token = tokenProvider.getAuthToken()?.token ?: services.getAuthToken()
                token?.let {
                    (this
                            ?: request.newBuilder()).apply {
                        header("x-user-token", it)
                    }.also {
                        if (log.isDebugEnabled) log.debug("Injected auth token !")
                    }
                } ?: this
            } else this
        }

        // With nothing injected, the original request is sent and its response returned
        // immediately. For example, if both tokens are null, none of the 200/403 handling below
        // runs.
        val response = requestBuilder?.build()?.let {
            if (log.isDebugEnabled) log.debug("Token has been injected, sending the modified request")
            chain.proceed(it)
        } ?: return chain.proceed(request)

        if (response.code == 200) {
            response.header("x-user-token")?.let { token ->
                tokenProvider.setAuthToken(AccessToken.createAuthToken(token))
            }
        } else if (response.code == 403) {
            // A 403 carrying a non-blank user token becomes 200, and any other 403 becomes 401.
            // The token on a 403 is not stored.
            response.header("x-user-token").let { token ->
                // A 403 without a user token becomes a 401, otherwise it is treated as a success
                if (token.isNullOrBlank()) {
                    return response.newBuilder().code(401).build()
                } else {
                    return response.newBuilder().code(200).build()
                }
            }
        }

        return response
    }
}
