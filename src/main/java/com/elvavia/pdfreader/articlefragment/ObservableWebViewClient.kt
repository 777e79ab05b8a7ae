/*
 * A WebViewClient that keeps a list of observing web views and reads the display settings fresh
 * from preferences on each access, with fixed defaults when there are none.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.SharedPreferences
import android.webkit.WebViewClient

open class ObservableWebViewClient(val preferences: SharedPreferences?=null) : WebViewClient() {

    val observers = mutableListOf<ObserverWebView>()

    open fun clear() {
        observers.clear()
    }

    val appearance: String
        get() = if (preferences != null) preferences.getString("THEME_MODE", "DEFAULT")!! else "DEFAULT"

    val fontDys: Boolean
        get() = preferences?.getBoolean("XML_FONT_DYS", false) ?: false

    val fontSize: Int
        get() = preferences?.getInt("FONT_SIZE", 15) ?: 15


    fun subscribe(webView: ObserverWebView) {
        // Removing first keeps each web view in the list once and moves a re-subscribed one to the
        // end.
        observers.remove(webView)
        observers.add(webView)
    }

}
