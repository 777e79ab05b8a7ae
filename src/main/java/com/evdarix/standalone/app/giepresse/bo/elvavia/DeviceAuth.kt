/*
 * Carries a device's description, operating system and token as one serializable payload.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class DeviceAuth(
        @field:JsonProperty("description")
        val description: String,
        @field:JsonProperty("os")
        val os: String,
        @field:JsonProperty("token")
        val token: Token): Serializable
