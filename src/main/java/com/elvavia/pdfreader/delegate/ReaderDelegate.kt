/*
 * Callbacks from the reader to the embedding app; only fileUrl and exitReader must be implemented,
 * while the rest default to null, false, doing nothing or READER handling.
 */
package com.elvavia.pdfreader.delegate

import android.net.Uri

interface ReaderDelegate {
    fun themeRxe(): Uri? {return null}
    fun fileUrl(): Uri
    fun onTipClicked(entityId:String,tip:String){}
    fun exitReader()
    fun openReaderWithRxe(): Boolean {return false }
    fun shared(map: Map<String,String>){}
    fun handleUrl(url: String?): HandleWith {
        return HandleWith.READER
    }
    fun handleBookmarkUrl():Uri? {return null}
    fun documentTitle(): String? {return null }
}
