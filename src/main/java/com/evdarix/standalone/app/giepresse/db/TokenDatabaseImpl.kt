/*
 * Implements TokenDatabase over AccessTokenDao, running each DAO call inside
 * withContext(Dispatchers.IO) because Room's synchronous DAO methods block the calling thread. The
 * three getters differ only in the type string they pass to getToken, and those strings must match
 * the ones AccessToken's factory methods write.
 */
package com.evdarix.standalone.app.giepresse.db

import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TokenDatabaseImpl(
        private val accessTokenDao: AccessTokenDao
) : TokenDatabase {

    /**
     * The logger is keyed to the interface class rather than this implementation.
     */
    val log: Logger = LoggerFactory.getInstance(TokenDatabase::class.java)

    override suspend fun getEpresseToken(): AccessToken? = getToken("ePresseToken")

    override suspend fun getAnonToken(): AccessToken? = getToken("anonToken")

    override suspend fun getAuthToken(): AccessToken? = getToken("authToken")

    override suspend fun insertToken(token: AccessToken) {
        withContext(Dispatchers.IO) {
            accessTokenDao.insert(token)
        }
    }

    override suspend fun deleteToken(tokenType: String) {
        // The check skips building the message string when debug output is off.
        if (log.isDebugEnabled) {
            log.debug("Deleting token with type=$tokenType")
        }

        withContext(Dispatchers.IO) {
            accessTokenDao.delete(tokenType)
        }
    }

    /**
     * Null when no token of that type has been stored, as the interface allows.
     */
    suspend fun getToken(type: String): AccessToken? = withContext(Dispatchers.IO) {
        accessTokenDao.getToken(type)
    }
}
