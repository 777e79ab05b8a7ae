/*
 * Maps an issue JSON object and its list response to Java fields through Jackson. The date and
 * published_at values are kept as Joda DateTime objects but are exposed to Jackson as strings.
 * Jackson calls the annotated getter and setter pairs for those two keys, so the public DateTime
 * fields hold the parsed form that other code reads. IssueResponse wraps the issue list together
 * with a recommended-title block.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue extends EpresseBaseObject {

    /**
     * Null when unset, which NON_NULL then leaves out of the output; otherwise DateTime.toString
     * gives ISO-8601 text.
     */
    @JsonProperty("date")
    public String getDate() {
        if (date != null) {
            return date.toString();
        }
        return null;
    }

    @JsonProperty("date")
    public void setDate(String date) {
        // Null or empty text clears the field instead of being parsed; other text goes to Joda's
        // string parser, which throws on text it cannot read.
        if (!TextUtils.isEmpty(date)) {
            this.date = new DateTime(date);
        } else {
            this.date = null;
        }
    }

    @JsonProperty("published_at")
    public String getPublishedAt() {
        if (publishedAt != null) {
            return publishedAt.toString();
        }
        return null;
    }

    @JsonProperty("published_at")
    public void setPublishedAt(String date) {
        if (!TextUtils.isEmpty(date)) {
            this.publishedAt = new DateTime(date);
        } else {
            this.publishedAt = null;
        }
    }

    /**
     * Hold the parsed values written by setDate and setPublishedAt; they stay null when the key is
     * absent or empty.
     */
    public DateTime date;
    public DateTime publishedAt;
    @JsonProperty("number")
    public String number;
    @JsonProperty("time")
    public String time;
    @JsonProperty("type")
    public String type;
    @JsonProperty("number_of_pages")
    public int numberOfPages;
    @JsonProperty("links")
    public Link links;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("edition")
        public String edition;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IssueResponse extends EpresseBaseResponse {
        /**
         * Each element is built as an Issue, so its dates pass through the setters above.
         */
        @JsonProperty("issues")
        public ArrayList<Issue> issues;
        @JsonProperty("recommended_press_titles")
        public RecommendedPublication recommendedPublication;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class RecommendedPublication implements Serializable {
            @JsonProperty("type")
            public String type;
            @JsonProperty("ids")
            public ArrayList<Integer> ids;
        }
    }
}
