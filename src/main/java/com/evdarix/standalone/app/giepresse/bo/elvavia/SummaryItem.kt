/*
 * Describes one summary entry as read from JSON: identifiers, title and top title, section and
 * type, a preview string, the first image with its ratio and surface, an overall surface and a
 * list of PDF page numbers. Every field is nullable.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class SummaryItem(@JsonProperty("firstImage") val firstImage: String?,
					   @JsonProperty("firstImageRatio") val firstImageRatio: Double?,
					   @JsonProperty("firstImageSurface") val firstImageSurface: Double?,
					   @JsonProperty("id") val id: String?,
					   @JsonProperty("pdfPages") val pdfPages : List<Int>?,
					   @JsonProperty("preview") val preview : String?,
					   @JsonProperty("section") val section : String?,
					   @JsonProperty("surface") val surface : Double?,
					   @JsonProperty("title") val title : String?,
					   @JsonProperty("topTitle") val topTitle : String?,
					   @JsonProperty("type") val type : String?): Serializable
