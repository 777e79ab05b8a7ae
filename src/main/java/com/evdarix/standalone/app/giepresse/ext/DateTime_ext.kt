/*
 * Formats a Joda DateTime as a two-digit day, the full French month name and a four-digit year.
 */
package com.evdarix.standalone.app.giepresse.ext

import java.util.Locale

import org.joda.time.DateTime

fun DateTime.formatForDisplay(): String = toString("dd MMMM yyyy", Locale.FRENCH)
