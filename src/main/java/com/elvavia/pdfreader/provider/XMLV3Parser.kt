package com.elvavia.pdfreader.provider

import com.elvavia.pdfreader.articlefragment.Entity

/**
 * Holds the entities, sections and bonuses of an XML V3 document.
 */
open class XMLV3Parser {

    var allentities: MutableList<Entity> = ArrayList()
    var sections: MutableList<Entity> = ArrayList()
    var entities: MutableList<Entity> = ArrayList()
    var bonuses: ArrayList<Map<String, Any>> = ArrayList()

    fun release() {
        allentities.clear()
        entities.clear()
        sections.clear()
        bonuses.clear()
    }

    /**
     * Keeps, as sections, the first entity of each run of entities sharing the same section.
     */
    fun setSections() {
        // The empty string is the starting key, so a first entity whose section is empty is not
        // kept; an entity with a null section stops the run with a null-check exception.
        var section = ""
        // A new list is assigned rather than filling the old one, so a caller holding the old
        // sections list does not see the change.
        sections = entities.filterNot {
            if (it.section!=section) {
                section = it.section!!
                false
            } else true
        }.toMutableList()

    }

}
