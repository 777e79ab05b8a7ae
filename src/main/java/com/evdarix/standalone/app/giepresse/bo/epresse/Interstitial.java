/*
 * Jackson-mapped interstitial with a click url, a point-of-sale link and media resources; the
 * response wrapper holds the parsed list and inherits the error field.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Interstitial extends EpresseBaseObject {
    @JsonProperty("click_url")
    public String clickUrl;

    public Link links;

    public ArrayList<InterstitialResource> resources;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("point_of_sale")
        public String pointOfSale;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InterstitialResource implements Serializable {
        @JsonProperty("url")
        public String url;

        @JsonProperty("mime_type")
        public String mimeType;

        /**
         * Mapped as a float here, so a numeric JSON value or numeric string binds, while
         * non-numeric text fails the read.
         */
        @JsonProperty("duration")
        public float duration;

        @JsonProperty("width")
        public int width;

        @JsonProperty("height")
        public int height;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InterstitialResponseValue extends EpresseBaseResponse {
        @JsonProperty("interstitials")
        public ArrayList<Interstitial> interstitials;
    }
}
