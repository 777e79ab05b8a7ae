/*
 * Contract for hiding or showing the menu, optionally delayed, and handling swipes.
 */
package com.elvavia.pdfreader.delegate

import android.graphics.PointF

interface MenuAction {
    fun toggleMenu(hide: Boolean, delay: Long = 0)
    fun verticalSwipe(point: PointF)
    fun horizontalSwipe(point: PointF)
}
