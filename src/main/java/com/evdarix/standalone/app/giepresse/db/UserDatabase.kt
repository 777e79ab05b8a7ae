/*
 * Synchronous contract for the current user: login checks, the stored user and its identifiers,
 * and clearing them.
 */
package com.evdarix.standalone.app.giepresse.db

interface UserDatabase {

    fun isUserLoggedIn(): Boolean

    fun isPremiumUserLoggedIn(): Boolean

    fun setUser(user: User?)

    fun getUser(): User?

    val userType: UserType

    fun getEpresseId(): String?

    fun getReminderToken(): String?

    fun clear()

}
