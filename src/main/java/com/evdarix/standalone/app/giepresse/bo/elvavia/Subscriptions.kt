/*
 * Carries the subscriptions block of a purchase response: id, renewable flag, and start and end
 * dates kept as raw strings, all nullable.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * Unknown fields are skipped on read and null ones omitted on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Subscriptions(@JsonProperty("end_date") val endDate: String?,
						 @JsonProperty("id") val id: String?,
						 @JsonProperty("renewable") val renewable : Boolean?,
						 @JsonProperty("start_date") val startDate : String?): Serializable
