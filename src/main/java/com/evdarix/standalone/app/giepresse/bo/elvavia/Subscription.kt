/*
 * Holds one subscription record read from JSON, with its offer, status, remaining count and start
 * and end as raw strings; both dates are also parsed into DateTime values once, when the object is
 * built.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import org.joda.time.DateTime
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Subscription(@JsonProperty("active") val active: Boolean = false,
						@JsonProperty("end") val end: String?,
						@JsonProperty("offer") val offer: Offer?,
						@JsonProperty("remaining") val remaining : Int = -1,
						@JsonProperty("start") val start : String?,
						@JsonProperty("status") val status : String?,
						@JsonProperty("subscription_id") val subscriptionId : Int): Serializable {

	/**
	 * Derived from end by parseElvaviaDate during construction and ignored by JSON, so it is never
	 * read or written; SubscriptionComparator orders on it.
	 */
	@JsonIgnore
	val endDateTime: DateTime = parseElvaviaDate(end)

	@JsonIgnore
	val startDateTime: DateTime = parseElvaviaDate(start)
}
