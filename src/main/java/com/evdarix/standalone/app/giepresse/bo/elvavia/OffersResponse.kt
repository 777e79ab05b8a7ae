/*
 * Wraps a JSON offer list with its store id, total and an error object, which is also passed up to
 * ElvaviaBaseResponse.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class OffersResponse(
        @JsonProperty("models") val offers: List<OfferItem>?,
        @JsonProperty("storeId") val storeId: Int?,
        @JsonProperty("total") val total: Int?,
        @JsonProperty("error") override val elvaviaError: ElvaviaError?,
) : ElvaviaBaseResponse(elvaviaError) {

    /**
     * Returns the first IN_APP item in list order, or null when the list is null, empty or has no
     * such item.
     */
    val inAppOffer: OfferItem? get() = offers?.firstOrNull { it.offerType == OfferType.IN_APP }
}
