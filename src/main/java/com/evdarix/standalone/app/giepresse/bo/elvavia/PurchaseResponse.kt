package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * Unknown JSON fields are ignored and null fields are left out when writing; the "error" field is
 * handed to the base class as elvaviaError.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class PurchaseResponse(
	@JsonProperty("offer_id") val offerId: Int?,
	@JsonProperty("purchase_id") val purchaseId: Int?,
	@JsonProperty("subscriptions") val subscriptions: Subscriptions?,
	@JsonProperty("warning") val warning: String?,
	@JsonProperty("error") override val elvaviaError: ElvaviaError?) : ElvaviaBaseResponse(elvaviaError)
