/*
 * Maps the JSON answer to a device check: the listed devices, whether download is authorized, how
 * many device slots are free, and an optional server error passed up to ElvaviaBaseResponse.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * Unknown JSON keys are skipped rather than failing the read, and null properties such as a
 * missing devices list are left out when written back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class CheckDeviceResponse(
        @JsonProperty("devices")
        val devices: List<Device>?,
        @JsonProperty("download_authorized")
        val downloadAuthorized: Boolean = false,
        @JsonProperty("nb_device_available")
        val nbDeviceAvailable : Int = 0,
        @JsonProperty("error")
        override val elvaviaError: ElvaviaError?) :
        ElvaviaBaseResponse(elvaviaError)
