/*
 * Holds the list of device keys sent as the JSON body of a device unlock request, written under
 * the key device_keys.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class UnlockDeviceRequest(
    @JsonProperty("device_keys") val deviceKeys: List<String>
) : Serializable
