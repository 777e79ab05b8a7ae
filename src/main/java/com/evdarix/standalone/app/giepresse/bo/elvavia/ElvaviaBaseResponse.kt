package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * Open so each response can override elvaviaError with its own "error" mapping. A null error
 * means the server reported none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
open class ElvaviaBaseResponse(
        @JsonProperty("error") open val elvaviaError: ElvaviaError?) : Serializable
