/*
 * Keeps one current user cached in memory and stored through userDao, querying the database only
 * while the cache is null. Every accessor reads through getUser, so each call may block; setUser
 * is the only writer, and clear calls it with null. Blocking uses runBlocking, with the DAO work
 * running on Dispatchers.IO.
 */
package com.evdarix.standalone.app.giepresse.db

import android.util.Log
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class UserDatabaseImpl(private val userDao: UserDao): UserDatabase {

    val log: Logger = LoggerFactory.getInstance(UserDatabase::class.java)

    /**
     * Null means either not yet loaded or no user stored, so with no stored user every getUser
     * call queries the database again.
     */
    private var currentUser: User? = null

    override fun getUser(): User? {
        var user: User? = currentUser
        if (user != null) {
            if (log.isDebugEnabled) {
                Log.v("UserDatabase", "get user from field")
            }
        }
        if (user == null) {
            if (log.isDebugEnabled) {
                Log.v("UserDatabase", "get user from database")
            }
            // Stores the result in the cache, so database reads stop once a user has been found.
            user = runBlocking {
                withContext(Dispatchers.IO) {
                    userDao.getFirst().also { currentUser = it }
                }
            }
        }
        return user
    }

    override fun setUser(user: User?) {
        if (log.isDebugEnabled) {
            Log.v("UserDatabase", "setting user=$user")
        }
        runBlocking {
            withContext(Dispatchers.IO) {
                // Only a user with valid identifiers is kept; otherwise the stored user is removed
                user?.takeIf { it.hasValidIdentifiers() }.let { currentUser = it }
                user?.takeIf { it.hasValidIdentifiers() }?.let {
                    // Deleting first leaves at most one stored user for getFirst to read.
                    userDao.deleteAll()
                    userDao.insert(it)
                }
                if (user == null || !user.hasValidIdentifiers()) {
                    userDao.deleteAll()
                }
            }
        }
    }

    override fun getEpresseId(): String? = getUser()?.epresseId

    override fun getReminderToken(): String? = getUser()?.reminderToken

    /**
     * A user with a blank token, even with a valid epresseId, counts as logged out.
     */
    override fun isUserLoggedIn(): Boolean =
        getUser()?.let { !it.epresseId.isBlank() && !it.reminderToken.isBlank() } ?: false

    override fun isPremiumUserLoggedIn(): Boolean =
        getUser()?.userType?.isPremiumUser() ?: false

    override val userType: UserType
        get() = getUser()?.userType ?: UserType.UNKNOWN

    override fun clear() {
        if (log.isDebugEnabled) {
            log.debug("We will delete user...")
        }
        setUser(null)
    }

}
