/*
 * Models one page of news items from the service. The outer object adds a total and an error slot
 * from ElvaviaBaseResponse. Each nested item holds article metadata, and its helper methods turn
 * the three date strings into Joda DateTime values on every call.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.io.Serializable

/**
 * The list and total are nullable, so an error-only response still deserializes; check
 * elvaviaError before using them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class NewsFirstPage(
        @JsonProperty("models") val newsFirstPageItems: List<NewsFirstPageItem>?,
        @JsonProperty("total") val total: Int?,
        @JsonProperty("error") override val elvaviaError: ElvaviaError?
) : ElvaviaBaseResponse(elvaviaError) {

    /**
     * id, issueId, publicationId, nbWords and number fall back to an empty string, -1 or 0 when
     * absent. articleUrl has no default and is non-null, so every item needs an article value.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    data class NewsFirstPageItem(
            @JsonProperty("id") val id: String = "",
            @JsonProperty("title") val title: String?,
            @JsonProperty("extract") val extract: String?,
            @JsonProperty("issue_id") val issueId: Int = -1,
            @JsonProperty("publication_id") val publicationId: Int = -1,
            @JsonProperty("nbWords") val nbWords: Int = 0,
            @JsonProperty("number") val number: Int = 0,
            @JsonProperty("publication_name") val publicationName: String?,
            @JsonProperty("kiosk_start_date") val kioskStartDate: String?,
            @JsonProperty("display_date") val displayDate: String?,
            @JsonProperty("online_date") val onlineDate: String?,
            @JsonProperty("image") val imageUrl: String?,
            @JsonProperty("publication_image") val publicationImageUrl: String?,
            @JsonProperty("article") val articleUrl: String
    ) : Serializable {
        /**
         * Parses with the yyyy-MM-dd pattern into midnight in the default time zone. Text that
         * does not match the pattern throws IllegalArgumentException rather than returning null.
         */
        @JsonIgnore
        fun kioskStartDate(): DateTime = DateTime.parse(kioskStartDate, DateTimeFormat.forPattern("yyyy-MM-dd"))

        /**
         * Same parsing and failure rules as kioskStartDate(), applied to displayDate.
         */
        @JsonIgnore
        fun displayDate(): DateTime = DateTime.parse(displayDate, DateTimeFormat.forPattern("yyyy-MM-dd"))

        /**
         * Same again for onlineDate.
         */
        @JsonIgnore
        fun onlineDate(): DateTime = DateTime.parse(onlineDate, DateTimeFormat.forPattern("yyyy-MM-dd"))
    }
}
