/*
 * Maps a subscription JSON object, with its nested Offer and four dates, and SubscriptionResponse
 * holds the list of them. Each date key is read and written as text through a getter and setter
 * pair that converts to and from a Joda DateTime field. Callers work with the DateTime fields,
 * while the JSON side stays as strings.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription extends EpresseBaseObject {

    /**
     * Primitive counts; a missing errors or iterations key leaves 0.
     */
    @JsonProperty("errors")
    public int errors;
    @JsonProperty("partner_name")
    public String partnerName;
    @JsonProperty("partner_id")
    public String partnerId;
    /**
     * Set only by the matching date setters below, and null when the key was empty, null or
     * absent.
     */
    public DateTime dateStart;
    public DateTime dateEnd;
    public DateTime dateNextTerm;
    public DateTime dateLastTerm;
    @JsonProperty("source_subscription")
    public String sourceSubscription;
    @JsonProperty("source_unsubscription")
    public String sourceUnsubscription;
    @JsonProperty("partner_offer")
    public String partnerOffer;
    /**
     * Parsed as a full Offer, so its slug is normalised by Offer.setSlug.
     */
    @JsonProperty("offer")
    public Offer offer;
    @JsonProperty("iterations")
    public int iterations;


    /**
     * Null when unset, which NON_NULL then leaves out of the output; otherwise DateTime.toString
     * gives an ISO-8601 string with its offset.
     */
    @JsonProperty("date_start")
    public String getDateStart() {
        if (dateStart != null) {
            return dateStart.toString();
        }
        return null;
    }

    @JsonProperty("date_start")
    public void setDateStart(String date) {
        // Empty or null text clears the date; other text goes to Joda, which throws
        // IllegalArgumentException on a format it cannot parse, and that stops Jackson from
        // building the object.
        if (!TextUtils.isEmpty(date)) {
            this.dateStart = new DateTime(date);
        } else {
            this.dateStart = null;
        }
    }

    @JsonProperty("date_end")
    public String getDateEnd() {
        if (dateEnd != null) {
            return dateEnd.toString();
        }
        return null;
    }

    /**
     * Same empty-to-null rule as setDateStart, and likewise for the two term dates below.
     */
    @JsonProperty("date_end")
    public void setDateEnd(String date) {
        if (!TextUtils.isEmpty(date)) {
            this.dateEnd = new DateTime(date);
        } else {
            this.dateEnd = null;
        }
    }

    @JsonProperty("date_next_term")
    public String getDateNextTerm() {
        if (dateNextTerm != null) {
            return dateNextTerm.toString();
        }
        return null;
    }

    @JsonProperty("date_next_term")
    public void setDateNextTerm(String date) {
        if (!TextUtils.isEmpty(date)) {
            this.dateNextTerm = new DateTime(date);
        } else {
            this.dateNextTerm = null;
        }
    }

    @JsonProperty("date_last_term")
    public String getDateLastTerm() {
        if (dateLastTerm != null) {
            return dateLastTerm.toString();
        }
        return null;
    }

    @JsonProperty("date_last_term")
    public void setDateLastTerm(String date) {
        if (!TextUtils.isEmpty(date)) {
            this.dateLastTerm = new DateTime(date);
        } else {
            this.dateLastTerm = null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubscriptionResponse extends EpresseBaseResponse {
        @JsonProperty("subscriptions")
        public ArrayList<Subscription> subscriptions;
    }
}
