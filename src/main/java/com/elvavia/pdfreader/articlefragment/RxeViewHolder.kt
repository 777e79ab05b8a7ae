/*
 * Holds a WebView set up to show a bundled reader page, with JavaScript and DOM storage on,
 * network loads blocked, scrollbars hidden and the background transparent; load() then opens the
 * fixed page URL.
 */
package com.elvavia.pdfreader.articlefragment

import android.graphics.Color
import android.view.View
import android.webkit.WebView

import androidx.recyclerview.widget.RecyclerView

import com.elvavia.pdfreader.R

class RxeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


    var webView: ObserverWebView = itemView.findViewById(R.id.webview)
    val baseUrl = "https://appassets.androidplatform.net/assets/"
    val url = "$baseUrl@elvavia-com/reader-xml-entity/dist/index-delimobi-android.html#current"
    var needLoad: Boolean = true

    init {

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // With network loads blocked, the page and its resources are not fetched from the
            // network.
            blockNetworkLoads = true
        }
        webView.setScrollBarFadeDuration(0)
        webView.setScrollBarDefaultDelayBeforeFade(0)
        webView.scrollBarSize = 0
        webView.isScrollbarFadingEnabled = true
        // This switch is static, so it applies to every WebView in the process and not only to
        // this one.
        WebView.setWebContentsDebuggingEnabled(false)

        // setting transparent this webView
        webView.setBackgroundColor(Color.TRANSPARENT)
    }


    fun load() {
        webView.loadUrl(url)
    }
}
