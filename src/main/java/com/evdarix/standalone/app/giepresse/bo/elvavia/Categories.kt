/*
 * Category tree returned for a store. It can drop non-main publications from each top category and
 * its direct children, and merge every category's publications into one map keyed by publication
 * id.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class Categories(@JsonProperty("models") val categoryList: List<CategoryItem>?, @JsonProperty("store_id") val storeId: Int?, @JsonProperty("error") override val elvaviaError: ElvaviaError?) : ElvaviaBaseResponse(elvaviaError) {
    companion object {
        const val TITLE_ASC_ORDER = "title_asc"
        const val TITLE_DESC_ORDER = "title_desc"
        const val WEIGHT_ASC_ORDER = "weight_asc"
        const val WEIGHT_DESC_ORDER = "weight_desc"
    }

    // Sort order, one of the *_ORDER constants
    @Retention(AnnotationRetention.SOURCE)
    annotation class OrderType

    /**
     * Reaches only two levels, top categories and their childs; categories nested deeper keep all
     * their publications.
     */
    fun removeNonMainPublications() {
        categoryList?.forEach {
            it.removeNonMainPublications()
            it.childs?.forEach { child -> child.removeNonMainPublications() }
        }
    }

    /**
     * Categories with no publications and no children give null and are skipped. The maps are
     * merged left to right with plus, so a later entry replaces an earlier one with the same id.
     * The result is null when categoryList is null or no map remains.
     */
    fun getAllPublications(): Map<Int, Publications.PublicationItem>? {
        return categoryList?.mapNotNull<CategoryItem, Map<Int, Publications.PublicationItem>> {
            it.getAllPublications()
        }?.reduceOrNull { res, map ->  res.plus(map) }
    }

}
