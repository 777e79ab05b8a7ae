/*
 * Describes one article record read from JSON, with every field nullable so absent keys yield
 * null; the nested issue and origin objects map to Issue and Origin.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

/**
 * With no arguments this annotation leaves ignoreUnknown false, and there is no NON_NULL rule, so
 * null fields are written out when serialized.
 */
@JsonIgnoreProperties
data class Article(
        @JsonProperty("categories")
        val categories: List<Any>?,
        @JsonProperty("character_count")
        val characterCount: Int?,
        @JsonProperty("date_added")
        val dateAdded: String?,
        @JsonProperty("external_article_id")
        val externalArticleId: String?,
        @JsonProperty("has_image")
        val hasImage: Boolean?,
        @JsonProperty("id")
        val id: Int?,
        @JsonProperty("issue")
        val issue: Issue?,
        @JsonProperty("origin")
        val origin: Origin?,
        @JsonProperty("slug")
        val slug: String?
) : Serializable
