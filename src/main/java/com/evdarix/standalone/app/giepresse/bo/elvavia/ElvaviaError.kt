/*
 * Holds the message and numeric code of a server error that the response classes expose as
 * elvaviaError.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * Both fields are nullable, so an error object missing either key still reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class ElvaviaError(
        @JsonProperty("message")
        val message: String?,
        @JsonProperty("code")
        val code: Int?): Serializable{
    companion object {
        /**
         * A null code never equals this value.
         */
        const val ALREADY_PURCHASED = 10404
    }
}
