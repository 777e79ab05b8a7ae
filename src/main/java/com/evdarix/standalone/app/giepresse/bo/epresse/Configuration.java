/*
 * Jackson root of the app configuration: the articly title list, white-label settings, device lock
 * limits, magazine tags, white-label popups and press-day campaigns. Date keys are converted
 * between text and Joda DateTime by annotated setter and getter pairs, not bound straight to the
 * DateTime fields. Enum fields marked with @JsonEnumDefaultValue fall back to unknown for
 * unrecognised text only when the ObjectMapper enables
 * READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE; otherwise such text fails the read.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class Configuration implements Serializable {

    @JsonProperty("articly")
    public ArticlyConfiguration articlyConfiguration;

    @JsonProperty("whiteLabels")
    public List<WhitelabelConfiguration> whitelabels;

    @JsonProperty("lock_device_config")
    public Configuration.LockDeviceConfig lockDeviceConfig;

    @JsonProperty("magazineTags")
    public List<MagazineTags> magazineTags;

    @JsonProperty("whitelabel_popup")
    public List<Configuration.WhitelabelPopup> whitelabelPopupList;

    @JsonProperty("journeespresse")
    public List<Configuration.JourneesPresse> journeePresses;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class ArticlyConfiguration implements Serializable {
        @JsonProperty("includes")
        public List<ArticlyTitle> titleMIDList;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class ArticlyTitle implements Serializable {
            @JsonProperty("slug")
            public String slug;

            @JsonProperty("mid")
            public String mid;

            /**
             * Keeps -1 when the key is absent from the JSON.
             */
            @JsonProperty("main_publication_id")
            public int mainPublicationId = -1;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class WhitelabelConfiguration implements Serializable {
        /**
         * Bound through the Type enum, so JSON slug text must match a constant name or fall back
         * as described for the enum.
         */
        @JsonProperty("slug")
        public Type slug;

        @JsonProperty("name")
        public String name;

        @JsonProperty("kioskSubtitle")
        public String kioskSubtitle;

        @JsonProperty("terms")
        public List<String> terms;

        public enum Type {
            ulysse,
            penelope,
            partenaire,
            @JsonEnumDefaultValue
            unknown;

            /**
             * Matches on the exact, case-sensitive constant name. Null or unmatched text returns
             * unknown; for example, "Penelope" gives unknown while "penelope" gives penelope.
             */
            public static Type getTypeFromString(final String slug) {
                for (Type value : values()) {
                    if (value.name().equals(slug)) {
                        return value;
                    }
                }
                return unknown;
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class LockDeviceConfig implements Serializable {
        /**
         * A primitive, so it is 0 when the key is absent.
         */
        @JsonProperty("max_lock_device")
        public int maxLockDevice;

        @JsonProperty("max_device_error")
        public String maxDeviceError;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class MagazineTags implements Serializable {
        @JsonProperty("versions")
        public List<Magazine> versions;

        @JsonProperty("titles")
        public List<String> titles;

        @JsonProperty("terms")
        public List<String> terms;

        @JsonProperty("numeoId")
        public String numeoId;

        @JsonProperty("type")
        public Type type;

        /**
         * The startDate key is handled by setStartDate and getStartDate, which convert between
         * text and this DateTime.
         */
        public DateTime startDate;

        public DateTime endDate;

        @JsonProperty("startDate")
        public void setStartDate(String dateString) {
            // Null or empty text gives null. Other text is parsed by Joda's DateTime(Object)
            // constructor, which throws IllegalArgumentException on unparseable input, and that
            // failure aborts the Jackson read.
            startDate = !TextUtils.isEmpty(dateString) ? new DateTime(dateString) : null;
        }

        @JsonProperty("startDate")
        public String getStartDate() {
            // DateTime.toString writes ISO-8601 text with an offset, which setStartDate can parse
            // back.
            return startDate != null ? startDate.toString() : null;
        }

        @JsonProperty("endDate")
        public String getEndDate() {
            return endDate != null ? endDate.toString() : null;
        }

        @JsonProperty("endDate")
        public void setEndDate(String dateString) {
            endDate = !TextUtils.isEmpty(dateString) ? new DateTime(dateString) : null;
        }

        public static final class Magazine implements Serializable {
            @JsonProperty("mid")
            public String mid;

            @JsonProperty("publicationDate")
            public String publicationDate;

            /**
             * Parses publicationDate on every call and returns null when it is missing or cannot
             * be parsed. Unlike the date setters, a bad value here is swallowed and does not
             * throw.
             */
            public DateTime getPublicationDateInMills() {
                if (publicationDate == null) {
                    return null;
                }
                try {
                    return new DateTime(publicationDate);
                } catch (Exception ignored) {
                    return null;
                }
            }

        }

        /**
         * Unrecognised type text maps to unknown only under the mapper feature noted above.
         */
        public enum Type {
            odyssee_unlock,
            download,
            @JsonEnumDefaultValue
            unknown;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class WhitelabelPopup implements Serializable {
        @JsonProperty("slug")
        public Configuration.WhitelabelConfiguration.Type slug;

        /**
         * Stays false when the key is absent.
         */
        @JsonProperty("enabled")
        public boolean enabled = false;

        public DateTime startDate;

        public DateTime endDate;

        @JsonProperty("startDate")
        public void setStartDate(String dateString) {
            // Same conversion rules as MagazineTags.setStartDate: empty gives null, malformed text
            // throws.
            startDate = !TextUtils.isEmpty(dateString) ? new DateTime(dateString) : null;
        }

        @JsonProperty("endDate")
        public void setEndDate(String dateString) {
            endDate = !TextUtils.isEmpty(dateString) ? new DateTime(dateString) : null;
        }

        @JsonProperty("endDate")
        public String getEndDate() {
            return endDate != null ? endDate.toString() : null;
        }

        @JsonProperty("startDate")
        public String getStartDate() {
            return startDate != null ? startDate.toString() : null;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class JourneesPresse implements Serializable {
        @JsonProperty("id")
        public String id;

        /**
         * A primitive, so it is false when the key is absent.
         */
        @JsonProperty("isOrangeMandatory")
        public boolean isOrangeMandatory;

        public DateTime startDate;

        public DateTime endDate;

        @JsonProperty("endPoint")
        public String endPoint;

        @JsonProperty("startDate")
        public void setStartDate(String dateString) {
            // Same conversion rules as the other date setters in this class.
            startDate = !TextUtils.isEmpty(dateString) ? new DateTime(dateString) : null;
        }

        @JsonProperty("endDate")
        public void setEndDate(String dateString) {
            endDate = !TextUtils.isEmpty(dateString) ? new DateTime(dateString) : null;
        }

        @JsonProperty("endDate")
        public String getEndDate() {
            return endDate != null ? endDate.toString() : null;
        }

        @JsonProperty("startDate")
        public String getStartDate() {
            return startDate != null ? startDate.toString() : null;
        }
    }
}
