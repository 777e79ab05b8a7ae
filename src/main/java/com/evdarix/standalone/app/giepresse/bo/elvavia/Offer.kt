/*
 * Maps a JSON offer record to Kotlin, ignoring unknown keys and leaving null fields out when
 * written back.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Offer(
        @JsonProperty("offer_id") val offerId: Int,
        @JsonProperty("title") val title: String,
        @JsonProperty("type") val type: String,
) : Serializable {
    /**
     * Computed once when the object is built; a type string that matches no case becomes UNKNOWN.
     */
    val offerType: OfferType = OfferType.fromString(type)
}
