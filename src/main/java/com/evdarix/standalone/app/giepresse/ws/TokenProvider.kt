/*
 * Stores the anonymous, auth and epresse access tokens, where null means absent. TokenInterceptor
 * reads the first two and saves auth tokens.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.db.AccessToken

interface TokenProvider {
    fun getAnonToken(): AccessToken?
    fun setAnonToken(anonToken: AccessToken?)
    fun getAuthToken(): AccessToken?
    fun setAuthToken(authToken: AccessToken?)
    fun getEpresseToken(): AccessToken?
    fun setEpresseToken(epresseToken: AccessToken?)
    fun clear()
}
