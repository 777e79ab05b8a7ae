/*
 * Describes one offer entry from a JSON list, with price, renewal and count details; optional
 * fields may be null and unknown keys are skipped.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class OfferItem(
        @JsonProperty("offer_id") val offerId: Int,
        @JsonProperty("slug") val slug: String,
        @JsonProperty("title") val title: String,
        @JsonProperty("description") val description: String?,
        @JsonProperty("type") val type: String,
        @JsonProperty("auto_renew") val autoRenew: Boolean = false,
        @JsonProperty("consumables") val consumables: Int = -1,
        @JsonProperty("credits") val credits: Int = -1,
        @JsonProperty("offer_duration") val offerDuration: String?,
        @JsonProperty("price") val price: Publications.Price?,
        @JsonProperty("priority") val priority: Int?,
        @JsonProperty("properties") val properties: String?,
) {
    /**
     * Derived from type at construction, so a copy() with a new type computes it again; strings
     * that match no case give UNKNOWN.
     */
    val offerType: OfferType = OfferType.fromString(type)
}
