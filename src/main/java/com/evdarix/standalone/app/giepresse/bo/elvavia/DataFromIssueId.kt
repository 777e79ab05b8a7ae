/*
 * Maps an issue's content listing: the "models" array becomes publicationItems, with a total count
 * and an optional error.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * publicationItems and total are nullable, so a body holding only "error" still reads, leaving
 * both null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class DataFromIssueId(@JsonProperty("models") val publicationItems: List<ArticleItem>?,
                           @JsonProperty("total") val total: Int?,
                           @JsonProperty("error") override val elvaviaError: ElvaviaError?) :
        ElvaviaBaseResponse(elvaviaError)
