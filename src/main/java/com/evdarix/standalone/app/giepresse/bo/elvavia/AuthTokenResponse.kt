package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/**
 * Fields besides x_user_token and error are ignored, so an error reply is read through
 * elvaviaError.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class AuthTokenResponse(@JsonProperty("x_user_token") val authToken: String?, @JsonProperty("error") override val elvaviaError: ElvaviaError?) : ElvaviaBaseResponse(elvaviaError)
