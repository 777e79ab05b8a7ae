/*
 * Category node with its own publications and child categories, able to flatten them into one map
 * or filter itself in place down to main editions.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class CategoryItem(@JsonProperty("category_id") val categoryId: Int,
                        @JsonProperty("name") val name: String = "",
                        @JsonProperty("publications") val publications: MutableList<Publications.PublicationItem>?,
                        @JsonProperty("childs") val childs: List<CategoryItem>?) : Serializable {
    /**
     * Name of the parent category
     */
    var parentCategoryName = ""

    /**
     * Adds this category's publications, then those of its direct children, to an
     * insertion-ordered map. A later item with an id already present replaces the value but keeps
     * the first position.
     */
    fun getAllPublications(): MutableMap<Int, Publications.PublicationItem>? {
        // Null only when both lists are null or empty; children that have no publications still
        // lead to an empty map.
        if (publications.isNullOrEmpty() && childs.isNullOrEmpty()) {
            return null
        }
        val publications = LinkedHashMap<Int, Publications.PublicationItem>()
        this.publications?.forEach {
            publications.put(it.publicationId, it)
        }


        this.childs?.forEach {
            val childPub = it.publications
            childPub?.forEach {
                publications.put(it.publicationId, it)
            }
        }

        return publications
    }

    /**
     * Removes in place only items whose editionGroup exists and is not main; items without an
     * editionGroup stay. This works because publications is a mutable list.
     */
    fun removeNonMainPublications() {
        publications?.let {
            it.removeAll(it.filter { it.editionGroup != null && !it.editionGroup!!.main })
        }
    }

}
