/*
 * Caches three kinds of access token in memory, backed by TokenDatabase and selected by a string
 * type key. Reads return the in-memory field first and otherwise do a blocking database read that
 * also refills the field. Writes set the field and then insert or delete the database row before
 * returning. The calling thread blocks on every database access.
 */
package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.db.AccessToken
import com.evdarix.standalone.app.giepresse.db.TokenDatabase
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class EneideTokenProvider(
  private val database: TokenDatabase,
) : TokenProvider {

  private val log: Logger by lazy { LoggerFactory.getInstance(TokenProvider::class.java) }

  /**
   * Each field is volatile so a token written on one thread is seen by others. A null field means
   * nothing is cached, so a token missing from the database is queried again on every get.
   */
  @Volatile
  private var currentAnonToken: AccessToken? = null
  @Volatile
  private var currentAuthToken: AccessToken? = null
  @Volatile
  private var currentEpresseToken: AccessToken? = null

  override fun getAuthToken(): AccessToken? {
      return getToken("authToken")
    }
  override fun setAuthToken(authToken: AccessToken?) {
      setToken("authToken", authToken)
    }

  override fun getAnonToken(): AccessToken? {
      return getToken("anonToken")
    }
  override fun setAnonToken(anonToken: AccessToken?) {
      setToken("anonToken", anonToken)
    }

  override fun getEpresseToken(): AccessToken? {
      return getToken("ePresseToken")
    }
  override fun setEpresseToken(token: AccessToken?) {
      setToken("ePresseToken", token)
    }

  /**
   * Each setter call with null also deletes that type's database row.
   */
  override fun clear() {
    setAnonToken(null)
    setAuthToken(null)
    setEpresseToken(null)
  }

  private fun getLocalFieldFor(tokenType: String): AccessToken? {
    // An unknown type key returns null here, so getToken falls through to the database lookup,
    // which also returns null for it.
    return when (tokenType) {
      "anonToken" -> currentAnonToken
      "authToken" -> currentAuthToken
      "ePresseToken" -> currentEpresseToken
      else -> null
    }
  }

  private fun getDatabaseFieldFor(tokenType: String): AccessToken? {
    // runBlocking holds the caller until the IO read ends. Storing the result in the field lets
    // the next get skip the database.
    return runBlocking {
      withContext(Dispatchers.IO) {
        when (tokenType) {
          "anonToken" -> {
            currentAnonToken = database.getAnonToken()
            currentAnonToken
          }

          "authToken" -> {
            currentAuthToken = database.getAuthToken()
            currentAuthToken
          }

          "ePresseToken" -> {
            currentEpresseToken = database.getEpresseToken()
            currentEpresseToken
          }

          else -> null
        }
      }
    }
  }

  private fun getToken(tokenType: String): AccessToken? {
    // A cached non-null token short-circuits the lookup; only null reaches the database.
    return getLocalFieldFor(tokenType)?.also {
      if (log.isDebugEnabled) {
        log.debug("get $tokenType from field")
      }
    } ?: run {
      if (log.isDebugEnabled) {
        log.debug("get $tokenType from database")
      }
      getDatabaseFieldFor(tokenType)
    }
  }

  private fun setToken(tokenType: String, token: AccessToken?) {
    if (log.isDebugEnabled) {
      log.debug("setting $tokenType")
    }
    runBlocking {
      // An unknown type key updates no field but still reaches the database write below.
      when (tokenType) {
        "anonToken" -> {
          currentAnonToken = token
        }

        "authToken" -> {
          currentAuthToken = token
        }

        "ePresseToken" -> {
          currentEpresseToken = token
        }
      }
      // insertToken receives only the token, not tokenType, while deleteToken is keyed by the
      // tokenType string.
      if (token != null) {
        database.insertToken(token)
      } else {
        database.deleteToken(tokenType)
      }
    }
  }
}
