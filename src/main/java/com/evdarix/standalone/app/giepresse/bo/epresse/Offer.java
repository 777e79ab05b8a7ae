/*
 * Describes a purchasable offer read from JSON, normalising its slug to one of three constants and
 * nesting pricing, display and popup details under supplement. Jackson fills the public fields and
 * calls setSlug for the slug key. Display code can then ask hasInformationPopup,
 * OfferAdditionnalInfo.getOfferType and Iteration.getPromoText for derived values. OfferResponse
 * carries the offer list and a block of recommended offer ids given as strings.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer extends EpresseBaseObject {

    /**
     * Source-only marker with no members; it is dropped at compile time, so it cannot drive any
     * runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OfferSlug {
    }

    /**
     * The three values setSlug can store; any slug other than the two named ones collapses to
     * OTHER_SLUG.
     */
    public static final String OTHER_SLUG = "other";
    public static final String ULYSSES_SLUG = "ulysse";
    public static final String PENELOPE_SLUG = "penelope";

    @JsonProperty("slug")
    public String getSlug() {
        return slug;
    }

    @JsonProperty("slug")
    public void setSlug(String slug) {
        // Matching ignores case, so "ULYSSE" or "Penelope" map to the lowercase constants; null,
        // empty and unknown text all become OTHER_SLUG, so the stored slug is never null.
        if (!TextUtils.isEmpty(slug)) {
            if (slug.equalsIgnoreCase("ulysse")) {
                this.slug = ULYSSES_SLUG;
            } else if (slug.equalsIgnoreCase("penelope")) {
                this.slug = PENELOPE_SLUG;
            } else {
                this.slug = OTHER_SLUG;
            }
        } else {
            this.slug = OTHER_SLUG;
        }
    }

    @JsonProperty("url")
    public String url;
    @JsonProperty("name")
    public String name;
    @JsonProperty("sellable")
    public boolean sellable;
    @JsonProperty("supplement")
    public OfferAdditionnalInfo supplement;

    /**
     * Starts as OTHER_SLUG so an offer whose JSON has no slug key still reports one of the known
     * values.
     */
    private String slug = OTHER_SLUG;

    public boolean hasInformationPopup() {
        // True only when supplement, popups and informationPopup all exist and both title and
        // subtitle are non-empty; priceInfo is not checked, so it can be null even when this
        // returns true.
        return supplement != null && supplement.popups != null && supplement.popups.informationPopup != null && !TextUtils.isEmpty(supplement.popups.informationPopup.title) && !TextUtils.isEmpty(supplement.popups.informationPopup.subtitle);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OfferAdditionnalInfo implements Serializable {

        /**
         * Derived from the raw type-offre string by getOfferType, not read from JSON directly.
         */
        public enum OfferType {
            Unknown,
            AboDD,
            CreditOffer,
            AboMB,
        }

        public OfferType getOfferType() {
            if (offerType != null) {
                // Matching is exact and case-sensitive: "abo" gives CreditOffer, while "ABODD",
                // any unlisted value or a null offerType falls through to Unknown.
                switch (offerType) {
                    case "abodd":
                        return OfferType.AboDD;
                    case "abo":
                        return OfferType.CreditOffer;
                    case "abomb":
                        return OfferType.AboMB;
                }
            }
            return OfferType.Unknown;
        }

        /**
         * Primitive fields here keep 0 or false when their key is missing, so an absent reduction
         * and a zero reduction look the same.
         */
        @JsonProperty("credits")
        public int creditNumber;
        @JsonProperty("titre")
        public String title;
        @JsonProperty("sous-titre")
        public String subtitle;
        @JsonProperty("meilleure-offre")
        public boolean isBestOffer;
        @JsonProperty("reduction")
        public int reductionPercent;
        @JsonProperty("prix-kiosque-ttc")
        public int kioskPriceInCents;
        @JsonProperty("prix-1e-ligne")
        public String firstLinePrice;
        @JsonProperty("prix-2e-ligne")
        public String secondLinePrice;
        @JsonProperty("button")
        public String buttonText;
        @JsonProperty("url-achat")
        public String buyUrl;
        @JsonProperty("url-webview")
        public String webViewUrl;
        @JsonProperty("mentions-legales")
        public String legal;
        @JsonProperty("libelle-url")
        public String wordingUrl;
        @JsonProperty("version-mid")
        public String versionMID;
        /**
         * Raw string kept for getOfferType; it is not turned into the enum during parsing.
         */
        @JsonProperty("type-offre")
        public String offerType;
        @JsonProperty("iterations")
        public Iteration iterations;
        @JsonProperty("orange")
        public Orange orange;
        @JsonProperty("popups")
        public OfferPopups popups;
        @JsonProperty("recurrence")
        public String recurrence;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Orange implements Serializable {
            @JsonProperty("identite")
            public String identity;
            @JsonProperty("offre_compatible")
            public String compatibleOffer;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class OfferPopups implements Serializable {
            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class SubscriptionPopup implements Serializable {
                @JsonProperty("title")
                public String title;
                @JsonProperty("subtitle")
                public String subtitle;
                @JsonProperty("price")
                public String price;
                @JsonProperty("terms")
                public String terms;
                @JsonProperty("whitelabel_caption")
                public String whitelabel_caption;
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class OfferButtonsInformations implements Serializable {
                @JsonProperty("subtitle")
                public String subtitle;
                @JsonProperty("button")
                public String buttonText;
                @JsonProperty("button_subtitle")
                public String buttonSubtitle;
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class InformationPopup implements Serializable {
                /**
                 * All price parts are kept as strings, so no numeric formatting or validation
                 * happens at parse time.
                 */
                @JsonIgnoreProperties(ignoreUnknown = true)
                public static class PriceInformation implements Serializable {
                    @JsonProperty("number")
                    public String number;
                    @JsonProperty("frequency")
                    public String frequency;
                    @JsonProperty("exponent")
                    public String exponent;
                    @JsonProperty("duration")
                    public String duration;
                }

                @JsonProperty("title")
                public String title;
                @JsonProperty("subtitle")
                public String subtitle;
                @JsonProperty("price_info")
                public PriceInformation priceInfo;
            }

            @JsonProperty("subscription_popup")
            public SubscriptionPopup subscriptionPopup;

            @JsonProperty("app_press_title")
            public OfferButtonsInformations offerButtonsInformations;

            @JsonProperty("information_popup")
            public InformationPopup informationPopup;
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Iteration implements Serializable {
            @JsonProperty("nb")
            public int iterationNumber;
            @JsonProperty("nb-promo")
            public int promoNumber;
            @JsonProperty("prix-ttc")
            public int priceInCents;
            @JsonProperty("prix-ttc-promo")
            public int promotionnalPriceInCents;

            /**
             * Returns the promotional price as plain decimal digits with no unit or separator, or
             * an empty string when it is zero or negative; for example, 199 gives "199".
             */
            public String getPromoText() {
                String res = "";

                if (promotionnalPriceInCents > 0) {
                    res += promotionnalPriceInCents;
                }

                return res;
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class OfferResponse extends EpresseBaseResponse {
        /**
         * Each offer goes through setSlug during parsing, so the slugs in this list are already
         * normalised.
         */
        @JsonProperty("offers")
        public ArrayList<Offer> offers;
        @JsonProperty("recommended_offers")
        public RecommendedOffers recommendedOffers;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RecommendedOffers implements Serializable {
            @JsonProperty("type")
            public String type;
            /**
             * Ids are strings here, unlike the Integer ids in the issue response's recommended
             * titles.
             */
            @JsonProperty("ids")
            public ArrayList<String> ids;
        }
    }
}
