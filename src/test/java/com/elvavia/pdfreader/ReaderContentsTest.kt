/*
 * Two checks of the table of contents. Selecting the first tab starts TocActivity, whose WebView
 * loads the bundled page; a link sent through its script bridge closes it and leaves the reader on
 * page 3 of 3. The second test feeds TocParser JSON directly and checks that an entity without
 * pdfPages gets an empty page list.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import android.webkit.WebView
import com.elvavia.pdfreader.articlefragment.TocActivity
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import com.elvavia.pdfreader.provider.TocParser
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

/** The contents tab opens the issue's table of contents; a link in it goes to the article's page. */
@RunWith(RobolectricTestRunner::class)
class ReaderContentsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun contentsLinkGoesToTheArticlePage() {
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1401")))
        val reader = ReaderIssue.open(app).get()

        val tabs = reader.findViewById<TabLayout>(R.id.segmentControl)
        tabs.getTabAt(0)!!.select()
        Screens.idle(3000)
        // The started activity is only recorded, so it is built by hand from the same intent
        // below.
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(TocActivity::class.java.name, intent.component!!.className)

        val toc = Robolectric.buildActivity(TocActivity::class.java, intent).setup().get()
        val page = toc.findViewById<WebView>(R.id.webview)
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("/dist/index-delimobi-android.html#current"))

        // the contents page's script calls the app back when a title is tapped
        val bridge = shadowOf(page).getJavascriptInterface("android_interface") as JavascriptActionDelegate
        // Entity 8 lists pdfPages [3] in the issue, so the link must move the reader to its third
        // and last page.
        bridge.onLinkClicked("#/entity/8")
        Screens.idle(3000)
        assertTrue(toc.isFinishing)
        val shown = Screens.texts(reader.window.decorView)
        // The reader's visible texts must hold 3 followed by the 3 / 3 counter; shown is printed
        // if the check fails.
        assertTrue(shown.toString(), "3\n3 / 3" in shown)
    }

    @Test
    fun anEntryWithoutPagesIsReadWithNoPage() {
        val parser = TocParser()
        parser.parse("""{"entities":[{"id":"8","title":"Edito","pdfPages":[3]},{"id":"9","title":"Brève"}],"bonus":[]}""".toByteArray())
        // Entity 8 keeps its single page and entity 9, with no pdfPages, an empty list.
        assertEquals(listOf(listOf(3), listOf()), parser.entities.map { it.page })
    }
}
