/*
 * Declares callbacks that page script can raise for item, link and tip events; every method has an
 * empty default, and only the first two carry the JavascriptInterface annotation here.
 */
package com.elvavia.pdfreader.delegate

import android.webkit.JavascriptInterface

interface JavascriptActionDelegate {

    @JavascriptInterface
    fun onItemClicked(json: String) {}

    @JavascriptInterface
    @Throws(InterruptedException::class)
    fun onLinkClicked(href: String) {}

    @Throws(InterruptedException::class)
    fun onTipHide(json: String) {}

    @Throws(InterruptedException::class)
    fun onTipShow(json: String) {}

    fun onActionClicked() {}

    @Throws(InterruptedException::class)
    fun onTipActionClicked(json: String) {}
}
