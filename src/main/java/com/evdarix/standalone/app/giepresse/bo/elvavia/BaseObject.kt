/*
 * Parses date strings from the service with Joda-Time, choosing the full or the date-only pattern
 * by the string's length and falling back to a minimum instant when neither fits.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

const val ELVAVIA_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
const val ELVAVIA_SHORT_DATE_FORMAT = "yyyy-MM-dd"
val ELVAVIA_DATETIME_FORMATER: DateTimeFormatter = DateTimeFormat.forPattern(ELVAVIA_DATE_FORMAT)
val ELVAVIA_SHORT_DATETIME_FORMATER: DateTimeFormatter = DateTimeFormat.forPattern(ELVAVIA_SHORT_DATE_FORMAT)
/**
 * Null input, or a string whose length is neither 19 nor 10, gives DateTime(Long.MIN_VALUE)
 * instead of null; a string of the right length but wrong shape still throws from DateTime.parse.
 */
fun parseElvaviaDate(str: String?): DateTime {

    return if (str == null)
        DateTime(Long.MIN_VALUE)
    else {
        when {
            // Each pattern letter stands for one output character, so the full pattern matches
            // 19-character strings and the short one 10-character strings.
            str.length == ELVAVIA_DATE_FORMAT.length -> DateTime.parse(str, ELVAVIA_DATETIME_FORMATER)
            str.length == ELVAVIA_SHORT_DATE_FORMAT.length -> DateTime.parse(str, ELVAVIA_SHORT_DATETIME_FORMATER)
            else -> DateTime(Long.MIN_VALUE)
        }
    }
}
