/*
 * Jackson maps a white-label JSON object onto public fields, skipping unknown keys and, when
 * writing, leaving out null fields. The slug is read as a value of the configuration's white-label
 * type. Icons holds the kiosk logo and the tab-bar icon in its default and selected states, each
 * an IconUrls set. WhitelabelResponse wraps the list the server returns.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * The white-label (partner) offer a user holds: its kind, names, texts, excluded publications and logos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Whitelabel extends EpresseBaseObject {

    @JsonProperty("slug")
    public Configuration.WhitelabelConfiguration.Type slug;

    @JsonProperty("partner_name")
    public String partnerName;

    @JsonProperty("kiosk_name")
    public String kioskName;

    @JsonProperty("premium_usage_text")
    public String premiumUsageText;

    @JsonProperty("non_included_publications")
    public List<Integer> nonIncludedPublications;

    @JsonProperty("logos")
    public Icons logos;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Icons implements Serializable {
        @JsonProperty("kiosk")
        public IconUrls kiosk;
        @JsonProperty("tabbar_icon")
        public TabbarIcon tabbarIcon;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TabbarIcon implements Serializable {
        @JsonProperty("default_state")
        public IconUrls defaultState;
        @JsonProperty("selected")
        public IconUrls selected;
    }

    /**
     * One image per screen density; the best one is the smallest that is at least as dense as the screen.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IconUrls implements Serializable {
        @JsonProperty("mdpi")
        public String mdpi;
        @JsonProperty("hdpi")
        public String hdpi;
        @JsonProperty("xhdpi")
        public String xhdpi;
        @JsonProperty("xxhdpi")
        public String xxhdpi;
        @JsonProperty("xxxhdpi")
        public String xxxhdpi;

        /**
         * Walks from the densest image down. The first non-null URL is kept as a fallback, and
         * after that any URL at least as dense as the screen replaces it, so the last one kept is
         * the smallest that is dense enough. For a screen of 300 with every URL set, the walk goes
         * xxxhdpi, xxhdpi, xhdpi (320) and stops replacing at hdpi (240), returning xhdpi. With
         * only mdpi and hdpi set on a 480 screen, it returns hdpi, the densest one available. With
         * none set, it returns null.
         */
        public String getBestURL(int densityDpi) {
            final String[] urls = { mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi };
            final int[] densities = { 160, 240, 320, 480, 640 };
            String best = null;
            for (int index = urls.length - 1; index >= 0; index--) {
                if (urls[index] != null && (best == null || densities[index] >= densityDpi)) {
                    best = urls[index];
                }
            }
            return best;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WhitelabelResponse extends EpresseBaseResponse {
        @JsonProperty("whitelabels")
        public List<Whitelabel> whitelabels;
    }
}
