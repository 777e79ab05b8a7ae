/*
 * Room converter that stores a UserType as its ordinal, for example PENELOPE as 2, and reads it
 * back.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.TypeConverter

object UserTypeConverter {

    @TypeConverter
    @JvmStatic
    fun toUserType(status: Int): UserType =
        UserType.values().let {
            // Out-of-range values such as -1 or 9 fall back to UNKNOWN; 0 gives UNKNOWN either
            // way.
            if (status < it.size && status > 0) it[status] else UserType.UNKNOWN
        }

    @TypeConverter
    @JvmStatic
    fun toInteger(status: UserType): Int? = status.ordinal

}
