/*
 * Maps one page of article items and their total from a JSON reply, and hands any error up to the
 * shared base response.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * All three fields may be null, so a reply carrying only an error still maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class TopArticles(
    @JsonProperty("models") val articleItems: List<ArticleItem>?,
    @JsonProperty("total") val total: Int?,
    @JsonProperty("error") override val elvaviaError: ElvaviaError?
) : ElvaviaBaseResponse(elvaviaError)
