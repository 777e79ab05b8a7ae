/*
 * Wraps the list of summary entries read from the JSON "entities" field; the list is nullable, so
 * callers must handle its absence.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Summary(@JsonProperty("entities") val entities: List<SummaryItem>?): Serializable
