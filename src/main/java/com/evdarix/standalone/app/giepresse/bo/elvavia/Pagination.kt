/*
 * Carries nullable limit, max_result and offset paging values; the bare annotation leaves
 * ignoreUnknown false, so it skips no extra keys.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties
data class Pagination(
        @JsonProperty("limit") val limit: Int?,
        @JsonProperty("max_result") val maxResult: Int?,
        @JsonProperty("offset") val offset: Int?
) : Serializable
