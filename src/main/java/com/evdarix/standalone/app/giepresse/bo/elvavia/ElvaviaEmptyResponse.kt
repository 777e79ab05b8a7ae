/*
 * Stands for a reply whose body carries nothing to read.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * It does not extend ElvaviaBaseResponse, so it has no error field, and ignoreUnknown drops any
 * keys the body carries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class ElvaviaEmptyResponse(
        val empty: Boolean = false): Serializable
