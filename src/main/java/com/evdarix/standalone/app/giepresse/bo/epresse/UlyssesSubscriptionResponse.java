/*
 * Reads the status key into success, which defaults to false when absent, along with an optional
 * error message; unlike its sibling classes it does not extend EpresseBaseObject.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UlyssesSubscriptionResponse implements Serializable {
    @JsonProperty("status")
    public boolean success = false;
    @JsonProperty("error")
    public String error;
}
