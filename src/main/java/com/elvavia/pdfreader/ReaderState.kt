/*
 * Holds what the reader shows: page numbers, their labels, the display mode and an optional
 * entity. diff tells which kind of change a new state brings, and infosForLogger packs the state
 * for logging.
 */
package com.elvavia.pdfreader

import com.elvavia.pdfreader.articlefragment.Entity

class ReaderState(
    var pages: List<Int>,
    var pagesLabels: List<String>,
    var mode: ModeType,
    var entity: Entity? = null
) {

    enum class StateDiffType {
        PAGE_INDEX,
        ENTITY,
        OTHER,
    }

    fun diff(state: ReaderState): StateDiffType {
        // The mode comes from the argument state. In ARTICLE mode only the entity counts;
        // otherwise the pages are compared without regard to order, so [3,4] against [4,3] gives
        // OTHER.
        return when(state.mode) {
            ModeType.ARTICLE -> if (state.entity != this.entity) StateDiffType.ENTITY else StateDiffType.OTHER
            else    -> if (state.pages.deepEquals(this.pages)) StateDiffType.OTHER else StateDiffType.PAGE_INDEX
        }
    }

    override fun equals(other: Any?): Boolean =
        (other as? ReaderState)?.let {
            this.pages == it.pages && this.mode == it.mode && this.entity == it.entity
        } ?: false

    override fun hashCode(): Int {
        var result = pages.hashCode()
        result = result * 31 + mode.hashCode()
        result += entity.hashCode()
        return result
    }

    fun infosForLogger(): InfosForLogger = InfosForLogger(
        pagesLookCode = pagesLabels,
        currentMode = mode,
        currentOrientation = deviceOrientation(),
        currentEntity = entity,
    )
}
