/*
 * Room entity for the stored user, keyed by epresseId; hasValidIdentifiers is true only when both
 * identifiers are non-blank, so whitespace-only values count as missing.
 */
package com.evdarix.standalone.app.giepresse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class User(

        @PrimaryKey val epresseId: String,
        val finale: Boolean = false,
        val reminderToken: String,
        var userType: UserType = UserType.UNKNOWN
) {

    fun hasValidIdentifiers(): Boolean =
            epresseId.isNotBlank()
                    && reminderToken.isNotBlank()

}
