/*
 * Holds a user's rightful flag, error code and id from JSON; RightfulResponse reads the single
 * object from the users key.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rightful extends EpresseBaseObject {

    public final static int TOO_MANY_DEVICE_DISCONNECTION_ERROR_CODE = -1001;
    public final static int SIMPLE_DISCONNECTION_ERROR_CODE = -1003;

    /**
     * Defaults to true and 0, so a response missing these keys reads as rightful with no error.
     */
    @JsonProperty("is_rightful")
    public boolean isRightful = true;

    @JsonProperty("error_code")
    public int errorCode = 0;

    @JsonProperty("id")
    public String userID;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RightfulResponse extends EpresseBaseResponse {
        @JsonProperty("users")
        public Rightful user;
    }
}
