/*
 * Drives the reader's pages tab under Robolectric. An activated issue is handed over and the
 * reader opens; selecting the second tab must start the split-view activity, which the test then
 * builds by hand from the recorded intent. The grid's third cell is tapped with a synthetic
 * down/up pair. After that, the grid must be finishing and the reader must show the third page.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The pages tab shows the grid of the issue's pages; a tap on one goes to it in the reader. */
@RunWith(RobolectricTestRunner::class)
class ReaderPageGridTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun tapOnAPageOfTheGridGoesToIt() {
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1501")))
        val reader = ReaderIssue.open(app).get()

        // getTabAt(1) is the second tab, the pages tab; the !! fails the test at once if that tab
        // does not exist.
        reader.findViewById<TabLayout>(R.id.segmentControl).getTabAt(1)!!.select()
        Screens.idle(3000)
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(SplitViewActivity::class.java.name, intent.component!!.className)
        // Robolectric records started activities instead of launching them, so the grid screen is
        // built from the intent the reader recorded.
        val grid = Robolectric.buildActivity(SplitViewActivity::class.java, intent).setup().get()
        Screens.idle(3000)

        val pages = grid.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("1", "2", "3"), Screens.texts(pages))
        val third = pages.getChildAt(2)
        // The touch point is the centre of the third child, in the RecyclerView's own coordinates,
        // because a child's left and top are relative to its parent.
        val x = third.left + third.width / 2f
        val y = third.top + third.height / 2f
        val time = SystemClock.uptimeMillis()
        pages.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up event comes 50 ms after the down, at the same point, so the pair reads as a tap
        // rather than a drag.
        pages.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        Screens.idle(3000)

        assertTrue(grid.isFinishing)
        val shown = Screens.texts(reader.window.decorView)
        assertTrue(shown.toString(), "3\n3 / 3" in shown)
    }
}
