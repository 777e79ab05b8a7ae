/*
 * Suspending store for access tokens by kind; getters yield null when nothing of that kind was
 * saved.
 */
package com.evdarix.standalone.app.giepresse.db

interface TokenDatabase {

    suspend fun getEpresseToken(): AccessToken?

    suspend fun getAnonToken(): AccessToken?

    suspend fun getAuthToken(): AccessToken?

    suspend fun insertToken(token: AccessToken)

    suspend fun deleteToken(tokenType: String)
}
