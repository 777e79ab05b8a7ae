/*
 * Describes one registered device as it appears in CheckDeviceResponse's "devices" list, including
 * its lock state and the date it becomes unlockable.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import org.joda.time.DateTime
import java.io.Serializable

/**
 * The JSON key "device_key" maps to deviceId, which cannot be null, while the description and
 * unlockable date may be. Kotlin defaults of false apply to unlockable and locked when a caller
 * omits them. unlockableDate goes through the custom date reader and writer so it keeps one format
 * both ways.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Device(
        @JsonProperty("device_description")
        val deviceDescription: String?,
        @JsonProperty("device_key")
        val deviceId: String,
        @JsonProperty("unlockable")
        val unlockable : Boolean = false,
        @JsonProperty("locked")
        val locked : Boolean = false,
        @JsonProperty("unlockable_date")
        @JsonDeserialize(using = DateDeserializer::class)
        @JsonSerialize(using = DateSerializer::class)
        val unlockableDate: DateTime?): Serializable
