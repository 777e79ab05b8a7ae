/*
 * Jackson-mapped category tree. Each category holds a sort position, image resources and links
 * that name its parent, sub-categories and press titles by id string. The @JsonIgnore fields in
 * Link hold resolved Category objects; they are filled outside the JSON mapping and are never read
 * from or written to JSON. ImageResource picks the image whose width best fits a target, and
 * CategoryPositionComparator orders categories by position.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Category extends EpresseBaseObject {
    @JsonProperty("name")
    public String name;

    /**
     * A primitive int, so it is 0 when the key is absent; it is the only field
     * CategoryPositionComparator compares.
     */
    @JsonProperty("position")
    public int position;

    @JsonProperty("resources")
    public ArrayList<ImageResource> resources;

    @JsonProperty("links")
    public Link links;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("point_of_sale")
        public String pointOfSale;

        @JsonProperty("parent_category")
        public String parentMID;

        @JsonProperty("sub_categories")
        public ArrayList<String> subCategoriesMID;

        @JsonProperty("press_titles")
        public ArrayList<String> titles;

        @JsonIgnore
        public HashMap<String, Category> subCategories;

        @JsonIgnore
        public Category parent;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageResource implements Serializable {
        @JsonProperty("url")
        public String url;

        @JsonProperty("mime_type")
        public String mimeType;

        @JsonProperty("duration")
        public String duration;

        @JsonProperty("width")
        public int width;

        @JsonProperty("height")
        public int height;

        /**
         * Aims at a third of the given width: for example, width 300 becomes a target of 100.0
         * before the shared selection runs.
         */
        public static String getURLSmallImage(
                ArrayList<ImageResource> resources,
                int width) {
            return getURLBigImage(resources,(float)width/3);
        }

        /**
         * Prefers the narrowest resource at least as wide as the target, and otherwise the widest
         * one that is narrower. Returns null for a null or empty list. Example: target 100 with
         * widths 80, 150, 120 gives ratios 0.8, 1.5, 1.2; 150 replaces 80, then 120 replaces 150,
         * so the url of the 120 resource is returned.
         */
        public static String getURLBigImage(
                ArrayList<ImageResource> resources,
                float width) {

            if (resources != null && resources.size() > 0) {
                ImageResource bestResource = null;
                float bestRatio = 0f;

                // A ratio of 1.0 means the resource is exactly the target width; ratios of 1.0 or
                // more are wide enough.
                for (ImageResource i : resources) {

                    if (bestResource == null) {
                        bestResource = i;
                        bestRatio = (float) i.width / width;
                    } else {
                        float ratio = (float) i.width / width;
                        if (bestRatio <= 1.0f && ratio >= 1.0f) {
                            // a resource at least as wide as the target wins over a narrower one
                        } else if (bestRatio >= 1.0f && ratio >= 1.0f) {
                            // When two wide-enough resources have equal ratios, the earlier one is
                            // kept.
                            if (bestRatio <= ratio) {
                                continue;
                            }
                        } else if (bestRatio > ratio) {
                            // Only narrower-than-target ratios get here; an equal ratio does not
                            // skip, so among equal narrow widths the later resource wins.
                            continue;
                        }
                        bestRatio = ratio;
                        bestResource = i;
                    }
                }

                if (bestResource != null) {
                    return bestResource.url;
                }
            }

            return null;
        }
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CategoryResponseValue extends EpresseBaseResponse {
        @JsonProperty("categories")
        public ArrayList<Category> categories;
    }

    /**
     * Sorts by ascending position and puts null categories after all non-null ones. Positions are
     * compared rather than subtracted, so extreme int values cannot overflow into the wrong sign.
     */
    public static class CategoryPositionComparator implements Comparator<Category> {

        @Override
        public int compare(Category leftCategory, Category rightCategory) {
            if (leftCategory == null && rightCategory == null) {
                return 0;
            }

            if (leftCategory == null) {
                return 1;
            }

            if (rightCategory == null) {
                return -1;
            }

            final int leftPosition = leftCategory.position;
            final int rightPosition = rightCategory.position;

            if (leftPosition == rightPosition) {
                return 0;
            }

            return leftPosition > rightPosition ? 1 : -1;
        }
    }
}
