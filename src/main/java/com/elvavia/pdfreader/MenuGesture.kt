/*
 * Turns gestures reported by a GestureDetector into menu actions and forwards each one to the
 * wrapped MenuAction. A confirmed single tap toggles the menu. A fling is classed as a horizontal
 * or a vertical swipe by its dominant axis and reported with its start point. The other callbacks
 * do nothing or return fixed values.
 */
package com.elvavia.pdfreader

import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import com.elvavia.pdfreader.delegate.MenuAction

/**
 * Allows to raise toggleMenu() after user interaction on the reader.
 */
internal class MenuGesture(private val menuContainer: MenuAction) :
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, MenuAction by menuContainer {

    override fun onShowPress(e: MotionEvent) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean = true

    override fun onDown(e: MotionEvent): Boolean = true

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (e1 != null && e2 != null) {
            // A fling is horizontal when its x travel is larger than its y travel, e.g. dx 200 and
            // dy 50 makes a horizontal swipe.
            if (Math.abs(e1.y - e2.y) < Math.abs(e1.x - e2.x)) {
                horizontalSwipe(PointF(e1.x, e1.y))
            } else {
                // A vertical fling needs more than 100 px of travel and more than 100 px/s of
                // speed; a shorter or slower one is still reported as consumed.
                if (Math.abs(e1.y - e2.y) > 100 && Math.abs(velocityY) > 100) {
                    verticalSwipe(PointF(e1.x, e1.y))
                }
            }
            return true
        }
        return false
    }

    override fun onLongPress(e: MotionEvent) {}

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean = false

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // This callback comes only once a double tap has been ruled out; 200 is the delay passed
        // on to the container.
        toggleMenu(true, 200)
        return true
    }

    override fun horizontalSwipe(point: PointF) {
        menuContainer.horizontalSwipe(point)
    }

    override fun verticalSwipe(point: PointF) {
        menuContainer.verticalSwipe(point)
    }

    override fun toggleMenu(display: Boolean, delay: Long) {
        menuContainer.toggleMenu(display, delay)
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean = false

    override fun onDoubleTap(e: MotionEvent): Boolean = false
}
