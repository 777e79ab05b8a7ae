/*
 * Checks full-text search in the reader. Once the first of the three pages shows, the search
 * button opens a popup and its edit field gets a query. The result list must then hold exactly one
 * hit for page 2, and clicking that hit must move the reader to page 2.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Searching a word of the issue lists its page, and picking the result goes there. */
@RunWith(RobolectricTestRunner::class)
class ReaderSearchTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun searchFindsAWordAndGoesToItsPage() {
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1701")))
        val reader = ReaderIssue.open(app).get()
        // the document opens off the main thread: search once its first page shows
        repeat(50) { if ("1 / 3" !in Screens.texts(reader.window.decorView)) { Thread.sleep(100); Screens.idle(3000) } }

        // The popup is not shown on a real screen, so its content is read from the application
        // shadow's latest popup window.
        reader.findViewById<Button>(R.id.btn_search).performClick()
        val popup = shadowOf(app).latestPopupWindow.contentView
        popup.findViewById<EditText>(R.id.pspdf__search_edit_text_modular).setText("Marseille")
        val results = popup.findViewById<ListView>(R.id.pspdf__search_resultlist)
        assertEquals(1, results.adapter.count)
        // The trailing space in "2 " keeps a hit on a page such as 21 from passing as page 2.
        assertTrue(results.adapter.getItem(0).toString(), results.adapter.getItem(0).toString().startsWith("2 "))

        // Position 0 with id 0 goes through the list's item-click listener, as a tap on the first
        // row would.
        results.performItemClick(results, 0, 0)
        Screens.idle(3000)
        val shown = Screens.texts(reader.window.decorView)
        assertTrue(shown.toString(), "2\n2 / 3" in shown)
    }
}
