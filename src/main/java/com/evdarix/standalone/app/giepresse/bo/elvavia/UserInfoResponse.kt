/*
 * Maps user info (a store and its subscriptions) and derives two counts by summing the remaining
 * units of subscriptions grouped by offer type.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class UserInfoResponse(
    @JsonProperty("store") val store: Store?,
    @JsonProperty("subscriptions") val subscriptions: List<Subscription>?,
    @JsonProperty("error") override val elvaviaError: ElvaviaError?
) : ElvaviaBaseResponse(elvaviaError) {

    /**
     * A null list or no matching subscription gives 0, and subscriptions without an offer are
     * skipped. For example, consumables with 3 and 2 remaining give 5.
     */
    fun getCurrentConsummableNumber() = subscriptions
        ?.filter { it.offer?.offerType == OfferType.CONSUMABLE }
        ?.sumOf { it.remaining }
        ?: 0

    /**
     * Counts BUNDLE and CREDIT offers together as one credit total, so a bundle with 4 left and a
     * credit with 1 give 5.
     */
    fun getCurrentCreditNumber() = subscriptions
        ?.filter { it.offer?.offerType == OfferType.BUNDLE || it.offer?.offerType == OfferType.CREDIT }
        ?.sumOf { it.remaining }
        ?: 0
}
