/*
 * Serializable request body that sends a single token value under the JSON name ext_token.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * Unknown fields are skipped when reading, and null properties are left out when writing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class AuthTokenRequest(@field:JsonProperty("ext_token") val epresseToken: String) : Serializable
