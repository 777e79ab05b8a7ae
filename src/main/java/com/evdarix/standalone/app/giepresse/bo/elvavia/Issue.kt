/*
 * Holds one issue record read from JSON by Jackson. Every property is nullable, so callers must
 * null-check each one, and Serializable lets the record travel through Java serialization.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * With no ignoreUnknown argument, unknown JSON keys are handled however the ObjectMapper is
 * configured.
 */
@JsonIgnoreProperties
data class Issue(
        @JsonProperty("display_date") val displayDate: String?,
        @JsonProperty("id") val id: Int?,
        @JsonProperty("logistic_doc_id") val logisticDocId: Int?,
        @JsonProperty("number") val number: Int?,
        @JsonProperty("phenix_issue_id") val phenixIssueId: Int?,
        @JsonProperty("publication_id") val publicationId: Int?,
        @JsonProperty("publication_image") val publicationImage: String?,
        @JsonProperty("publication_title") val publicationTitle: String?,
        @JsonProperty("puc") val puc: String?) : Serializable
