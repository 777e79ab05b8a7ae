/*
 * Turns taps on RecyclerView items into onItemClick calls that carry the item's adapter position.
 * Each intercepted touch goes to a GestureDetector that uses this class as its listener. On a
 * recognised tap ending in ACTION_UP, the child under the finger is looked up and its index is
 * passed to the held listener. After release, no touch is handled.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class RecyclerViewOnItemClickListener(
    private val contextRef: WeakReference<Context>, private val listenerRef: WeakReference<OnItemListener>
) : GestureDetector.SimpleOnGestureListener(), RecyclerView.OnItemTouchListener, OnItemListener {

    /**
     * Resolved once at construction, so the listener must still be reachable here or the !!
     * throws. Clearing listenerRef later does not drop this strong reference.
     */
    private val itemListener = listenerRef.get()!!
    private var gestureDetector: GestureDetector? = GestureDetector(contextRef.get(), this)

    private fun handleTouchEvent(
        rv: RecyclerView, e: MotionEvent
    ): Boolean {
        gestureDetector?.let { gestureDetector ->
            val childView = rv.findChildViewUnder(e.x, e.y)
            if (childView != null && gestureDetector.onTouchEvent(e) && e.action == MotionEvent.ACTION_UP) {
                val index = rv.getChildAdapterPosition(childView)
                onItemClick(index)
                return true
            }
        }
        return false
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean = true

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        return handleTouchEvent(rv, e)
    }

    /**
     * Clears the held references and drops the GestureDetector instance,
     * e.g. when the owner is destroyed
     */
    fun release() {
        contextRef.clear()
        listenerRef.clear()
        gestureDetector = null
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallow: Boolean) {}

    override fun onItemClick(index: Int) {
        itemListener.onItemClick(index)
    }
}
