/*
 * Holds a nullable id and name; the bare @JsonIgnoreProperties leaves ignoreUnknown false.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties
data class Origin(
        @JsonProperty("id") val id: Int?,
        @JsonProperty("name") val name: String?
) : Serializable
