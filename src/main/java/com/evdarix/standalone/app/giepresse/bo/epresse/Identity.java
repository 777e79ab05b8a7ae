/*
 * Jackson-mapped identity from an external provider, linked to a user by id string. The response
 * wrapper holds a single Identity and inherits the error field.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Identity extends EpresseBaseObject {
    @JsonProperty("provider_identifier")
    public String providerIdentifier;

    @JsonProperty("provider")
    public String provider;

    @JsonProperty("provider_data")
    public String providerData;

    @JsonProperty("links")
    public Link links;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("user")
        public String user;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IdentityResponseValue extends EpresseBaseResponse {

        @JsonProperty("identities")
        public Identity identities;
    }

}
