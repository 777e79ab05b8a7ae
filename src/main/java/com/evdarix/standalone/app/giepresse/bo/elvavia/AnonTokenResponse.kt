/*
 * Holds the parsed reply to a token request, either the token string or an error, both nullable;
 * the error is overridden and forwarded to ElvaviaBaseResponse so shared error handling sees the
 * same value.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class AnonTokenResponse(
        @JsonProperty("x_anonymous_token")
        val anonToken: String?,
        @JsonProperty("error")
        override val elvaviaError: ElvaviaError?) : ElvaviaBaseResponse(
        elvaviaError = elvaviaError
) {

}
