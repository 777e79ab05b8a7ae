/*
 * Lets Room store Joda DateTime as text: toString writes ISO 8601 with an offset, which
 * DateTime.parse reads back.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.TypeConverter
import org.joda.time.DateTime

object DateTimeConverter {
    @TypeConverter
    @JvmStatic
    fun toDateTime(value: String): DateTime {
        return DateTime.parse(value)
    }

    @TypeConverter
    @JvmStatic
    fun fromDateTime(value: DateTime): String {
        return value.toString()
    }
}
