/*
 * A RecyclerView that decides whether a horizontal drag goes to the web view inside a page or to
 * the pager itself, based on the canSwipe flag of its adapter, which must be a RxeAdapter.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class PagerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defAttrStyle: Int = 0) : RecyclerView(context, attrs, defAttrStyle) {

    private var gestureDetector: GestureDetector? = GestureDetector(context, ScrollDetector())

    companion object {
        // Shared by every instance; when it is true, touches are intercepted as in a plain
        // RecyclerView.
        internal var bypassWebviewGesture = false
    }

    inner class ScrollDetector : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The scroll is claimed for the page content while the web view has not reached its
            // horizontal edge.
            return !(adapter as RxeAdapter).canSwipe
        }
    }


    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        return if (bypassWebviewGesture) {
            super.onInterceptTouchEvent(e)
        } else {

            // Each new touch starts with swiping blocked until the web view overscrolls
            // horizontally again.
            if (e.action == MotionEvent.ACTION_DOWN) {
                (adapter as RxeAdapter).canSwipe = false
            }

            when (gestureDetector!!.onTouchEvent(e)) {
                // Refusing interception leaves the drag with the web view; otherwise the
                // RecyclerView may take it and page.
                true -> false
                false -> super.onInterceptTouchEvent(e)
            }
        }

    }

}
