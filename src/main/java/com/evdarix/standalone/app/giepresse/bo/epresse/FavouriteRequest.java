/*
 * Favourite payloads: a single entry, a list for updates, and a response list that can look up a
 * favourite id by linked edition or category id. Each Favourite holds its JSON type and links plus
 * @JsonIgnore fields for local use (position, publication, category item, name). Those local
 * fields are never sent or received, so they must be set again after each parse.
 */
package com.evdarix.standalone.app.giepresse.bo.epresse;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem;
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FavouriteRequest extends EpresseBaseObject {
    @JsonProperty("favourites")
    public FavouriteRequest.Favourite favourites;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class UpdateFavouriteRequest extends EpresseBaseObject {
        @JsonProperty("favourites")
        public List<FavouriteRequest.Favourite> favourites;
    }

    public static class Favourite extends EpresseBaseObject {
        @JsonProperty("favourite_type")
        public FavouriteType favouriteType;

        @JsonProperty("links")
        public Link links;

        @JsonIgnore
        public int position = -1;

        @JsonIgnore
        public Publications.PublicationItem publicationItem;

        @JsonIgnore
        public CategoryItem categoryItem;

        @JsonIgnore
        public String name;

        @JsonIgnoreProperties(ignoreUnknown = true)
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public static class Link implements Serializable {
            /**
             * Keeps -1 when the key is absent. NON_NULL does not suppress primitives, so -1 is
             * written out when serializing.
             */
            @JsonProperty("edition")
            public int eneideEdition = -1;

            @JsonProperty("category")
            public int eneideCategory = -1;

        }

        public enum FavouriteType {
            category,
            edition,
            @JsonEnumDefaultValue
            unknown;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FavouriteResponseValue extends EpresseBaseResponse {

        @JsonProperty("favourites")
        public ArrayList<FavouriteRequest.Favourite> favourites;

        /**
         * Returns the id of the first favourite whose link category or edition equals MID, or null
         * when the list is null, empty or has no match. Both link ids default to -1, so a MID of
         * -1 matches any entry missing either key; for example, a link with edition 12 and no
         * category matches -1.
         */
        public String getFavouriteIDForID(int MID) {
            if (this.favourites != null && this.favourites.size() > 0) {
                for(Favourite favourite : this.favourites) {
                    Favourite.Link links =favourite.links;
                    if(links != null && (MID == links.eneideCategory || MID == links.eneideEdition)) {
                        return favourite.id;
                    }
                }
            }

            return null;
        }
    }
}
