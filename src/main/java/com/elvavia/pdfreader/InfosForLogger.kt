package com.elvavia.pdfreader

import com.elvavia.pdfreader.articlefragment.Entity

/**
 * What a reading state hands to the loggers. It is built under the state's names (ReaderState.infosForLogger)
 * and read under the loggers' names (extension/Reader_Logger.kt): page labels, mode, orientation, article.
 */
class InfosForLogger(
    pagesLookCode: List<String>,
    currentMode: ModeType,
    currentOrientation: String,
    currentEntity: Entity?,
) {
    /**
     * The list is kept as given, not copied, so later changes to it show in the logger's view.
     */
    val page: List<String> = pagesLookCode
    val mode: ModeType = currentMode
    val orientation: String = currentOrientation
    val entity: Entity? = currentEntity
}
