/*
 * Jackson-mapped carousel with slug, label, description and point-of-sale link. Its response
 * wrapper holds the parsed list and can find one carousel by slug.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Carousel extends EpresseBaseObject {

    /**
     * A slug value that can be passed to getCarouselBySlug.
     */
    public static final String CAROUSEL_MOBILE_SLUG = "une";

    @JsonProperty("description")
    public String description;
    @JsonProperty("slug")
    public String slug;
    @JsonProperty("label")
    public String label;

    @JsonProperty("links")
    public Link links;
    public Slide.SlideResponseValue slides;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("point_of_sale")
        public String pointOfSale;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CarouselResponseValue extends EpresseBaseResponse {
        @JsonProperty("carousels")
        public ArrayList<Carousel> carousels;

        /**
         * Scans in list order and returns the first exact, case-sensitive slug match, or null.
         * carousels must be non-null and each entry needs a slug, because both are dereferenced.
         */
        public Carousel getCarouselBySlug(String slug) {
            for (Carousel carousel : carousels) {
                if (carousel.slug.equals(slug)) {
                    return carousel;
                }
            }
            return null;
        }
    }
}
