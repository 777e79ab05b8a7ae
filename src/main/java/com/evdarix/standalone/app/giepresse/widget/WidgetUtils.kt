/*
 * Sets a TextView's text from HTML, passing the legacy mode flag on Android N and newer; a null
 * view is ignored.
 */
package com.evdarix.standalone.app.giepresse.widget

import android.text.Html
import android.widget.TextView

fun setTextFromHtml(view: TextView?, htmlText: String) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        view?.text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)
        return
    }
    view?.text = Html.fromHtml(htmlText)
}
