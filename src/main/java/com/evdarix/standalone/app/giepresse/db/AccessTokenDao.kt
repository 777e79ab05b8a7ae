/*
 * Room DAO that writes, reads and deletes access tokens by their type string.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query

@Dao
interface AccessTokenDao {

    /**
     * REPLACE overwrites any row with the same type, so each type keeps only its latest token.
     */
    @Insert(onConflict = REPLACE)
    fun insert(token: AccessToken)

    /**
     * Null when no token of that type has been stored.
     */
    @Query("SELECT * from AccessToken WHERE :type = tokenType")
    fun getToken(type: String): AccessToken?

    @Query("DELETE from AccessToken WHERE :type = tokenType")
    fun delete(type: String)

}
