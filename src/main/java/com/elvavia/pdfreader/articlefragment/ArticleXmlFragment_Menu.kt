/*
 * Fragment helpers that store reader settings with asynchronous apply() and then have the web view
 * client push the new value to every observed web view.
 */
package com.elvavia.pdfreader.articlefragment

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.extension.event

fun ArticleXmlFragment.savePrefs(key: String, value: String) {
    val editor = prefs.edit()
    editor.putString(key, value)
    editor.apply()
}

fun ArticleXmlFragment.savePrefs(key: String, value: Boolean) {
    val editor = prefs.edit()
    editor.putBoolean(key, value)
    editor.apply()
}

fun ArticleXmlFragment.savePrefs(key: String, value: Int) {
    val editor = prefs.edit()
    editor.putInt(key, value)
    editor.apply()
}

fun ArticleXmlFragment.changeFontSize(value: Int) {
    Logger.event(value.toString(), currentEntity, "null", "font_size")

    // The event is logged before this check, but sizes outside 12 to 20 inclusive are neither
    // saved nor applied; for example, 22 changes nothing.
    val range = 12..20
    if (value in range) {
        savePrefs("FONT_SIZE", value)
        webViewClient?.fontSizeChanged()
    }
}

fun ArticleXmlFragment.activeDysFonts(isChecked: Boolean) {
    savePrefs("XML_FONT_DYS", isChecked)
    webViewClient?.fontDysChanged()
}

fun ArticleXmlFragment.appearanceMode() = webViewClient?.appearanceChanged()
