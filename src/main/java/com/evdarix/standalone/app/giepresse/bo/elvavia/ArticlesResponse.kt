/*
 * Holds one page of articles from the service with its pagination details and a total count, each
 * left null when absent from the reply.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties
data class ArticlesResponse(@JsonProperty("articles") val articles: List<Article>?,
                            @JsonProperty("pagination") val pagination: Pagination?,
                            @JsonProperty("total") val total: Int?) : Serializable
