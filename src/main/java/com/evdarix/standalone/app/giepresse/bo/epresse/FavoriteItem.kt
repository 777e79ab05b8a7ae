/*
 * Models a favourite read from JSON: id, name and category come from the payload, unknown fields
 * are skipped, and an unrecognised category string falls back to UNKNOWN through fromString.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse

import androidx.annotation.Keep
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class FavoriteItem(
    @JsonProperty("id") val itemId: Int = -1,
    @JsonProperty("name") var name: String? = null,
    @JsonProperty("type") val type: Category = Category.UNKNOWN
) : Serializable {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode, toString and copy
     * ignore this flag and publicationItem.
     */
    var isFavourite: Boolean = false
    var publicationItem: Publications.PublicationItem? = null

    @JsonIgnoreProperties(ignoreUnknown = true)
    enum class Category {
        CATEGORY, EDITION, UNKNOWN;

        companion object {
            // Unknown type names map to UNKNOWN instead of failing
            @JsonCreator
            @Keep
            fun fromString(type: String): Category {
                return try {
                    // Upper-cases first, so "edition" and "Edition" both become EDITION.
                    valueOf(type.uppercase())
                } catch (iae: IllegalArgumentException) {
                    UNKNOWN
                }
            }
        }
    }
}
