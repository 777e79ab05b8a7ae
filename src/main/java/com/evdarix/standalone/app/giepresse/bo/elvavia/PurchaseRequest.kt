/*
 * Serializable purchase payload that pairs an issue id with receipt text and its type.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class PurchaseRequest(
        @field:JsonProperty("issue_id") val issueId: Int,
        @field:JsonProperty("receipt") val receipt: String,
        @field:JsonProperty("receipt_type") val receiptType: String = "google",
) : Serializable
