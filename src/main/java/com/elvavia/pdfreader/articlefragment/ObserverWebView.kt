/*
 * A WebView that forwards each overscroll, with its position and whether each axis was clamped at
 * a content edge, to at most one registered callback.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObserverWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : WebView(context, attrs, defStyle) {

    private var scrollChangedCallback: OnScrollChangedCallback? = null

    init {
        if (isInEditMode) {
            // Nothing to do in edit mode.
        }
    }

    interface OnScrollChangedCallback {
        fun onScroll(new_scroll_x: Int, new_scroll_y: Int, clamped_x: Boolean, clamped_y: Boolean)
    }

    /**
     * Replaces any earlier callback, so only the latest one is called.
     */
    fun addOnScrollChangedCallback(onScrollChangedCallback: OnScrollChangedCallback) {
        scrollChangedCallback = onScrollChangedCallback
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int,
                                clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Runs after the base handling; clampedX is true when horizontal scrolling has hit an
        // edge.
        scrollChangedCallback?.onScroll(scrollX, scrollY, clampedX, clampedY)
    }

    fun removeOnScrollChangedCallback() {
        scrollChangedCallback = null
    }

}
