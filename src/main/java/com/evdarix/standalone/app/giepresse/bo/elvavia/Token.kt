/*
 * Carries a token as a mode and a value in JSON; unknown keys are ignored and null fields are left
 * out on writing.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * cryptValue has no default, so it must always be supplied.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Token(
    @JsonProperty("crypt_mode") val cryptMode: String = "jdly",
    @JsonProperty("crypt_value") val cryptValue: String
): Serializable
