/*
 * Runs a callback once, after the view's next global layout pass, by registering itself on
 * construction and unregistering before invoking it.
 */
package com.evdarix.standalone.app.giepresse.widget

import android.view.View
import android.view.ViewTreeObserver

class SmartLayoutObserver(
        val viewToObserve: View?,
        val doAfterLayout: (SmartLayoutObserver) -> Unit) :
        ViewTreeObserver.OnGlobalLayoutListener {

    init {
        viewToObserve?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        // Removed first so that the callback fires only once.
        removeObserver()
        doAfterLayout.invoke(this)
    }

    fun removeObserver() {
        viewToObserve?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }
}
