/*
 * Base for Jackson-mapped API objects. It holds the id and creation and update timestamps,
 * converted between text and Joda DateTime by annotated accessor pairs. It also holds a parameters
 * value that never takes part in JSON. The nested EpresseBaseResponse is the base for response
 * envelopes and carries an optional error block.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evdarix.standalone.app.giepresse.ws.EpresseServices;

import java.io.Serializable;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EpresseBaseObject implements Serializable {
    @JsonIgnore
    public EpresseServices.ParametersPattern parameters;

    @JsonProperty("id")
    public String id;

    public DateTime createdAt;
    public DateTime updatedAt;

    @JsonProperty("created_at")
    public String getCreatedAt() {
        // Serializes as ISO-8601 text; because of NON_NULL, a null timestamp is left out of the
        // output.
        return createdAt != null ? createdAt.toString() : null;
    }

    @JsonProperty("created_at")
    public void setCreatedAt(String createdAt) {
        // Null or empty text gives null; non-empty text that Joda cannot parse throws, failing
        // deserialization.
        this.createdAt = !TextUtils.isEmpty(createdAt) ? new DateTime(createdAt) : null;
    }

    @JsonProperty("updated_at")
    public String getUpdatedAt() {
        return updatedAt != null ? updatedAt.toString() : null;
    }

    @JsonProperty("updated_at")
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = !TextUtils.isEmpty(updatedAt) ? new DateTime(updatedAt) : null;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class EpresseBaseResponse implements Serializable {
        @JsonProperty("error")
        public ErrorType error;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class ErrorType implements Serializable {
            @JsonProperty("code")
            public String code;

            @JsonProperty("description")
            public String description;
        }
    }
}
