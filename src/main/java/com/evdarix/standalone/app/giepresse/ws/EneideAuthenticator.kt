/*
 * Refreshes expired access tokens for OkHttp. OkHttp calls authenticate after a challenge
 * response, and a 401 or 400 first clears every cached token. The code then fetches a fresh token
 * of the same kind the failed request carried and returns a copy of the request with that header
 * replaced, so OkHttp retries it. Returning null makes OkHttp give up.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class EneideAuthenticator(
  private val tokenProvider: TokenProvider,
  private val services: ElvaviaServices,
) : Authenticator {

  private val log: Logger by lazy { LoggerFactory.getInstance(EneideAuthenticator::class.java) }

  override fun authenticate(route: Route?, response: Response): Request? {
    val originalRequest = response.request

    val anonTokenHeader = originalRequest.header("x-anonymous-token")

    val userTokenHeader = originalRequest.header("x-user-token")

    val responseCode = response.code
    // Only 401 and 400 count as expiry; any other code, such as 403, keeps the tokens and reaches
    // the null branch.
    val tokenExpiredForResponseCode = forbiddenOrUnauthorised(responseCode)
    if (log.isDebugEnabled) {
      log.debug("Authenticator has been triggered with a responseCode=$responseCode")
    }
    if (tokenExpiredForResponseCode) {
      // This clears all three token kinds, not only the one this request used.
      tokenProvider.clear()
    }

    return when {
      // When both headers are present, only the anonymous token is renewed. A null or blank
      // service response, or a null processed token, returns null, so no retry happens.
      anonTokenHeader != null
          && tokenExpiredForResponseCode -> services.getAnonTokenResponse()?.takeIf { it.isNotBlank() }?.let { anonTokenResponse ->
        services.processAnonTokenResponse(anonTokenResponse)?.let { token ->
          originalRequest
            .newBuilder()
            .header("x-anonymous-token", token)
            .build()
        }
      }

      userTokenHeader != null
          && tokenExpiredForResponseCode -> services.getAuthTokenResponse()?.takeIf { it.isNotBlank() }?.let { authTokenResponse ->
        services.processAuthTokenResponse(authTokenResponse)?.let { token ->
          originalRequest
            .newBuilder()
            .header("x-user-token", token)
            .build()
        }
      }

      else -> null
    }
  }

  private fun forbiddenOrUnauthorised(code: Int): Boolean = code == 401 || code == 400
}
