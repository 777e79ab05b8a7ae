/*
 * Maps a user profile with newsletter choices and identity links. UserResponseValue pairs one user
 * with a list of linked identity objects.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends EpresseBaseObject {

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NewsLetters implements Serializable {
        @JsonProperty("daily")
        public boolean daily;
        @JsonProperty("weekly")
        public boolean weekly;
        @JsonProperty("deals")
        public boolean deals;
    }

    @JsonProperty("newsletters")
    public NewsLetters newLetters;

    /**
     * False unless the ex_odyssee key says otherwise.
     */
    @JsonProperty("ex_odyssee")
    public boolean isAFormerOdysseyUser = false;

    @JsonProperty("first_name")
    public String firstName;

    @JsonProperty("last_name")
    public String lastName;

    @JsonProperty("email")
    public String email;

    @JsonProperty("title")
    public String title;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserResponseValue extends EpresseBaseResponse {
        /**
         * A single User despite the plural key name, as in the other response classes here.
         */
        @JsonProperty("users")
        public User users;
        @JsonProperty("linked")
        public LinkedIdentities linked;
    }

    @JsonProperty("links")
    public Link links;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LinkedIdentities implements Serializable {
        /**
         * Full identity objects, whereas Link.identities holds only strings.
         */
        @JsonProperty("identities")
        public ArrayList<Identity> identities;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("identities")
        public ArrayList<String> identities;
        @JsonProperty("store")
        public String store;
    }
}
