/*
 * Response envelope for a token refresh: the JSON path data.user_token lands in data.extToken, and
 * the inherited error field reports failures.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtTokenRefresh extends EpresseBaseObject.EpresseBaseResponse {

    @JsonProperty("data")
    public TokenRefreshData data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TokenRefreshData implements Serializable {
        @JsonProperty("user_token")
        public String extToken;
    }
}
