/*
 * Maps the reply to an unlock request: the offer, subscription and warning it returns, a cloud
 * flag, and any error, which goes to the shared base response.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * cloud is the only non-null field and falls back to false when built without it, so callers can
 * read it without a null check.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class UnlockResponse(
    @JsonProperty("offer_id") val offerId: Int?,
    @JsonProperty("cloud") val cloud: Boolean = false,
    @JsonProperty("subscription") val subscription: Subscription?,
    @JsonProperty("offer") val offer: OfferItem?,
    @JsonProperty("warning") val warning: String?,
    @JsonProperty("error") override val elvaviaError: ElvaviaError?
) : ElvaviaBaseResponse(elvaviaError)
