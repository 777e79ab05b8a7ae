/*
 * Joins first and last name with a space, dropping null or blank parts, so a blank first name
 * gives just the last name, and both missing gives null.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse

fun User.getFullName(): String? {
    val first = this.firstName.takeIf { !it.isNullOrBlank() }
    val last = this.lastName.takeIf { !it.isNullOrBlank() }
    return last?.let {
        if (first != null) "$first $it" else it
    } ?: first
}
