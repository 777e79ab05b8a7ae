/*
 * Carries the lock and unlock flags of a device-lock reply and passes any error up to
 * ElvaviaBaseResponse; both flags default to false.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * NON_NULL leaves a null error out when this object is written back to JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class LockDeviceResponse(
        @JsonProperty("lock_device") val lockDevice: Boolean = false,
        @JsonProperty("unlock_device") val unlockDevice: Boolean = false,
        @JsonProperty("error") override val elvaviaError: ElvaviaError?) : ElvaviaBaseResponse(elvaviaError)
