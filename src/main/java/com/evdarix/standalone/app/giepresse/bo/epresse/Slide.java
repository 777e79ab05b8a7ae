/*
 * Models a carousel slide from JSON and turns it into a sort order and a link to open. Jackson
 * fills type, data and links. compareTo orders slides by data.position with unpositioned ones
 * last, and getSortedSlides sorts the response list with it and groups the slides by position.
 * getURLToOpen builds an epresse-scheme deep link from the first non-empty MID, or falls back to
 * the slide's plain url.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper.Companion.DeepLinkType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Slide extends EpresseBaseObject implements Comparable<Slide> {

    public enum Type {
        /**
         * Jackson uses this value for an unrecognised slide_type only when the mapper is set to
         * read unknown enum values as the default.
         */
        @JsonEnumDefaultValue
        unknown,
        issue,
        image,
        promotion,
        magazine,
        category
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link implements Serializable {
        @JsonProperty("carousel")
        public String carousel;
        @JsonProperty("issue")
        public String issueMID;
        @JsonProperty("press_title")
        public String titleMID;
        @JsonProperty("version")
        public String versionMID;
        @JsonProperty("category")
        public String categoryMID;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SlideData implements Serializable {
        @JsonProperty("name")
        public String name;
        @JsonProperty("big_image")
        public String bigImage;
        @JsonProperty("small_image")
        public String smallImage;
        @JsonProperty("image")
        public String image;
        @JsonProperty("smartphone_image")
        public String imageSmartphone;
        @JsonProperty("tablet_image")
        public String imageTablet;
        @JsonProperty("text")
        public String promotionnalText;
        @JsonProperty("number")
        public String number;
        @JsonProperty("issue")
        public String issue;
        public Date date;
        @JsonProperty("button_label")
        public String buttonLabel;
        @JsonProperty("url")
        public String url;
        @JsonProperty("logo")
        public String logo;
        /**
         * -1 marks a slide without a position, and it is also the value left when the key is
         * absent.
         */
        @JsonProperty("position")
        public int position = -1;

        @JsonProperty("date")
        public String getDate() {
            if (date != null) {
                return date.toString();
            }
            return null;
        }

        /**
         * Null input clears the date; text that does not start with a yyyy-MM-dd date sets null
         * instead of throwing, and characters after a readable date are ignored by parse.
         */
        @JsonProperty("date")
        public void setDate(String date) {
            if (date == null) {
                this.date = null;
                return;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                this.date = simpleDateFormat.parse(date);
            } catch (ParseException e) {
                this.date = null;
            }
        }
    }

    @JsonProperty("slide_type")
    public Type type;
    @JsonProperty("data")
    public SlideData data;
    @JsonProperty("links")
    public Link links;

    @Override
    public int compareTo(Slide o) {
        if (data == null && o.data == null) {
            return 0;
        } else if (data == null) {
            return 1;
        } else if (o.data == null) {
            return -1;
        }

        if (data.position == -1 && o.data.position > -1) {
            return 1;
        } else if (data.position > -1 && o.data.position == -1) {
            return -1;
        }

        if (data.position != o.data.position) {
            return data.position < o.data.position ? -1 : 1;
        }

        return 0;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SlideResponseValue extends EpresseBaseResponse {
        @JsonProperty("slides")
        public ArrayList<Slide> slides;

        /**
         * Sorts the slides field in place, then files each slide under its position, with null
         * slides, missing data and position -1 under key -1. Collections.sort is stable, so slides
         * sharing a position keep their input order, and SparseArray keeps keys ascending, so the
         * -1 list comes first by index. With no slides the result is an empty array, not null.
         */
        public SparseArray<ArrayList<Slide>> getSortedSlides() {
            SparseArray<ArrayList<Slide>> tempSortedValue = new SparseArray<>();

            if (slides != null && slides.size() > 0) {
                Collections.sort(slides);

                for (int i = 0; i < slides.size(); i++) {
                    Slide currentSlide = slides.get(i);
                    int key = (currentSlide != null && currentSlide.data != null && currentSlide.data.position > -1 ? currentSlide.data.position : -1);

                    // This local list shadows the slides field only inside the loop body; the loop
                    // bound still reads the field.
                    ArrayList<Slide> slides = tempSortedValue.get(key);

                    if (slides == null) {
                        slides = new ArrayList<>();
                    }

                    slides.add(currentSlide);

                    tempSortedValue.put(key, slides);
                }
            }

            return tempSortedValue;
        }
    }

    /**
     * Tries the category, issue, version and title MIDs in that order and uses the first non-empty
     * one as the encoded path under that DeepLinkType's host, so a slide with both categoryMID and
     * issueMID opens the category. With no usable MID or no links, it returns data.url when that
     * is non-empty, else null.
     */
    public String getURLToOpen() {
        String urlToOpen = null;

        if (links != null) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("epresse");

            if (!TextUtils.isEmpty(links.categoryMID)) {
                builder.authority(DeepLinkType.Category.getDeepLinkHost());
                builder.encodedPath(links.categoryMID);
                urlToOpen = builder.toString();
            } else if (!TextUtils.isEmpty(links.issueMID)) {
                builder.authority(DeepLinkType.Issue.getDeepLinkHost());
                builder.encodedPath(links.issueMID);
                urlToOpen = builder.toString();
            } else if (!TextUtils.isEmpty(links.versionMID)) {
                builder.authority(DeepLinkType.Version.getDeepLinkHost());
                builder.encodedPath(links.versionMID);
                urlToOpen = builder.toString();
            } else if (!TextUtils.isEmpty(links.titleMID)) {
                builder.authority(DeepLinkType.Title.getDeepLinkHost());
                builder.encodedPath(links.titleMID);
                urlToOpen = builder.toString();
            } else {
                if (data != null && !TextUtils.isEmpty(data.url)) {
                    urlToOpen = data.url;
                }
            }
        } else {
            if (data != null && !TextUtils.isEmpty(data.url)) {
                urlToOpen = data.url;
            }
        }
        return urlToOpen;
    }
}
