/*
 * Wraps one issue id as the JSON body of an unlock request, written under issue_id, with unknown
 * keys ignored on reading.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class UnlockRequest(
    @JsonProperty("issue_id") val issueId: Int
) : Serializable
