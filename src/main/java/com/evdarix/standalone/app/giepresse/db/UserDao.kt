/*
 * Room DAO for the User table: REPLACE overwrites only a row with the same epresseId, and getFirst
 * returns one unordered row or null.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.Companion.REPLACE
import androidx.room.Query

@Dao
interface UserDao {

    @Insert(onConflict = REPLACE)
    fun insert(user: User)

    @Query("SELECT * FROM User LIMIT 1")
    fun getFirst(): User?

    @Query("DELETE FROM User")
    fun deleteAll()

}
