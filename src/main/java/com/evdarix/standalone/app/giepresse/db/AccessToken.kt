/*
 * Room entity storing one token per type string, its primary key, along with the time it was
 * created.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.Entity
import org.joda.time.DateTime

@Entity
data class AccessToken(
        @androidx.room.PrimaryKey val tokenType: String,
        val token: String,
        val date: DateTime
) {

    /**
     * These type strings must match the ones TokenDatabaseImpl reads back, or lookups return null.
     */
    companion object {

        @JvmStatic
        fun createEpresseToken(token: String): AccessToken = AccessToken("ePresseToken", token, DateTime.now())

        fun createAnonToken(token: String): AccessToken = AccessToken("anonToken", token, DateTime.now())

        fun createAuthToken(token: String): AccessToken = AccessToken("authToken", token, DateTime.now())

    }

}
