/*
 * Opens the reader on an activated issue and uses its options menu: the about item shows a dialog
 * whose version view holds a fixed two-line text, and the help item starts HelpActivity, which
 * loads the bundled help page from the assets.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The reader's menu opens the about box and the help screen with its page. */
@RunWith(RobolectricTestRunner::class)
class ReaderHelpTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aboutAndHelp() {
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1901")))
        val reader = ReaderIssue.open(app).get()

        shadowOf(reader).clickMenuItem(R.id.about)
        assertEquals("7.4.3\n2201031439", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.version).text.toString())

        shadowOf(reader).clickMenuItem(R.id.help)
        // The started activity is only recorded, so the help screen is built from its intent to
        // check what its WebView loads.
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, intent.component!!.className)
        val help = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        assertEquals("file:///android_asset/reader-help/index.html", shadowOf(help.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
