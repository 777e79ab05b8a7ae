/*
 * Declares what a reader activity host must provide on top of the page-change contract: context,
 * file and saved URIs, preferences, bonus data, archive providers, URL handling and configuration
 * changes.
 */
package com.elvavia.pdfreader.delegate

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.elvavia.pdfreader.ModeType

interface ReaderActivityDelegate : ChangePageDelegate {
    fun context(): Context
    fun fileUri(): Uri
    fun isDlyArchive(): Boolean
    fun changeConfiguration()
    fun archiveProvider(mode: ModeType): Any?
    fun prefs(): SharedPreferences
    fun saveLastUri(uri: Uri)
    fun bonuses(): ArrayList<Map<String,Any>>
    fun tapOnAction()
    fun invertedReading(): Boolean
    fun handleUrl(url:String): HandleWith
    /**
     * The only member with a default; it returns null unless overridden.
     */
    fun handleBookmarkUrl():Uri? {return null}
}
