/*
 * Wraps the JSON "suggestions" array as a list of FavoriteItem, left null when the key is absent.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
data class FavoritesSuggestion(
    @JsonProperty("suggestions") var suggestions: ArrayList<FavoriteItem>? = null
) : Serializable
