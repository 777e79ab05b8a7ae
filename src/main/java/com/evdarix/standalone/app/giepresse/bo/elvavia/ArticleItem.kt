/*
 * Maps one article entry carrying display text, thumbnail, page and the issue and publication it
 * belongs to, flattened into plain fields rather than nested objects as in Article.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * Unknown keys are ignored and nulls are dropped on write. Only id, issueId, publicationId and
 * number are non-nullable with defaults (empty string, -1, -1, 0); every other field is nullable
 * without a default and must be passed when constructing, even if only as null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class ArticleItem(
        @JsonProperty("id")
        val id: String = "",
        @JsonProperty("title")
        val title: String?,
        @JsonProperty("section")
        val section: String?,
        @JsonProperty("type")
        val type: String?,
        @JsonProperty("extract")
        val extract: String?,
        @JsonProperty("thumbnail")
        val thumbnail: String?,
        @JsonProperty("page")
        val page: Int?,
        @JsonProperty("issue_id")
        val issueId: Int = -1,
        @JsonProperty("publication_id")
        val publicationId: Int = -1,
        @JsonProperty("number")
        val number: Int = 0,
        @JsonProperty("publication_name")
        val publicationName: String?,
        @JsonProperty("kiosk_start_date")
        val kioskStartDate: String?,
        @JsonProperty("display_date")
        val displayDate: String?,
        @JsonProperty("online_date")
        val onlineDate: String?,
        @JsonProperty("article")
        val article: String?,
        @JsonProperty("top_article")
        val topArticle: String?,
        @JsonProperty("nb_words")
        val nbWords: Int?
) : Serializable
