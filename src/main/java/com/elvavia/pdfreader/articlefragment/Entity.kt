/*
 * Holds one article's page layout data and works out its areas as fractions of the page.
 */
package com.elvavia.pdfreader.articlefragment

class Entity {
    var pageWidth: Float = 0f
    var pageHeight: Float = 0f
    var section: String? = null
    var subSection: String? = null
    var creator: String? = null
    var type: String? = null
    var title: String? = null
    var id: String? = null
    var firstImage: String? = null
    var hasItemImage: Boolean = false
    var firstImageSurface: Float = 0f
    var hasZonesForItemImage: Boolean = false
    var sumSurfaceEntity: Float = 0f
    var page: List<Int> = arrayListOf()

    /**
     * For example, 50000 over a 500 by 1000 page gives 0.1; with the default zero page size, the
     * result is NaN or infinity.
     */
    fun entitySurface(): Float = sumSurfaceEntity / (pageWidth * pageHeight)

    fun surfaceFirstImage(): Float = firstImageSurface / (pageWidth * pageHeight)

    fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        // Reads the backing fields by reflection, so the keys are property names; creator and null
        // values are skipped.
        val fields = Entity::class.java.declaredFields
        for(field in fields) {
            if(field.name == "creator") continue
            val value = field.get(this)
            if(value != null) {
                result[field.name] = value
            }
        }
        return result
    }
}
