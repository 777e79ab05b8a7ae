/*
 * Room database declaring the User and AccessToken tables and exposing their DAOs, with a
 * converter so Joda DateTime columns are stored as text.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [User::class, AccessToken::class], version = 3, exportSchema = false)
@TypeConverters(DateTimeConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao

    abstract fun accessTokenDao(): AccessTokenDao

}
