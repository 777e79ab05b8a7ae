/*
 * Sets a bookmark through the reader's button, destroys the activity, opens the issue again with
 * the same delegate, and checks that the button still shows the remove label, so the bookmark
 * outlives the activity.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import android.widget.Button
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A bookmark set on a page is still there when the issue is opened again. */
@RunWith(RobolectricTestRunner::class)
class ReaderBookmarkTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun bookmarkIsKeptAcrossOpenings() {
        val delegate = ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1601"))
        ReaderIssue.handOver(app, delegate)

        val first = ReaderIssue.open(app)
        val button = first.get().findViewById<Button>(R.id.btn_bookmark)
        assertEquals(app.getString(R.string.READER_BOOKMARK), button.text.toString())
        // Before the click the button offers to add; after it and the idle, the label switches to
        // remove.
        button.performClick()
        Screens.idle(3000)
        assertEquals(app.getString(R.string.READER_REMOVE_BOOKMARK), button.text.toString())
        // The full pause, stop and destroy sequence, and the idle after it, run before the second
        // opening so that it sees what the first one stored.
        first.pause().stop().destroy()
        Screens.idle(3000)

        val again = ReaderIssue.open(app).get()
        assertEquals(app.getString(R.string.READER_REMOVE_BOOKMARK), again.findViewById<Button>(R.id.btn_bookmark).text.toString())
    }
}
