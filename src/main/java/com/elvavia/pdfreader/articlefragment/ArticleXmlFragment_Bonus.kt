/*
 * Fragment helpers that clear highlights on every observed web view, or highlight playback time,
 * given in milliseconds, in the visible item's web view.
 */
package com.elvavia.pdfreader.articlefragment

import android.webkit.WebView
import android.widget.RelativeLayout

fun ArticleXmlFragment.hideHighlight() = webViewClient?.disableHighlight()

fun ArticleXmlFragment.currentTimeInterval(currentTime: Long) {
    (linearLayoutManager.findViewByPosition(currentPosition) as? RelativeLayout)?.run {
        (getChildAt(0) as WebView).let {
            webViewClient?.timeInterval(currentTime / 1000f, it)
        }
    }
}
