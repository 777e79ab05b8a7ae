/*
 * Immutable pair that Jackson builds through the annotated constructor, because the final fields
 * have no setters. A missing "legit" key arrives as false and a missing "url" key arrives as null.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Connexion implements Serializable {
    public final boolean legit;
    public final String url;

    @JsonCreator
    public Connexion(@JsonProperty("legit") boolean legit,
                     @JsonProperty("url") String url) {
        this.legit = legit;
        this.url = url;
    }
}
