/*
 * Opens the reader on an activated issue, switches to the article tab and checks the chain behind
 * it: the pager holds two article pages, each a WebView loading the bundled reader page, whose
 * client serves the article XML from the issue and the script from the assets. It then calls the
 * JavaScript bridge as the page's script would on an image tap, and checks that an ImageActivity
 * is started with the issue's image bytes and the caption stripped of its markup.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import com.google.android.material.tabs.TabLayout
import fr.epresse.android.Screens
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Article mode and the image viewer: the article tab shows the page's article in the article page, which gets the
 * article from the issue; a tap on its image opens the image viewer with the image and its caption.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderArticleTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only the URL varies between requests; the other fields are fixed to a plain GET.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun articleModeShowsTheArticleAndItsImage() {
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1301")))
        val reader = ReaderIssue.open(app).get()

        // Tab 3 is the article tab; idling afterwards lets the article pages bind.
        reader.findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)!!.select()
        Screens.idle(3000)
        val pages = reader.findViewById<RecyclerView>(R.id.recyclerView)
        // Two pages, as many as the entities in the issue's contents.
        assertEquals(2, pages.adapter!!.itemCount)
        val page = pages.getChildAt(0).findViewById<WebView>(R.id.webview)
        assertTrue(shadowOf(page).lastLoadedUrl.endsWith("/dist/index-delimobi-android.html#current"))

        // what the article page's script fetches
        val client = shadowOf(page).webViewClient
        val base = "https://appassets.androidplatform.net/api/document/current/xmlv3/"
        // Entity 7 is the article titled Les voiliers, so its XML must come back from the issue
        // file.
        val xml = client.shouldInterceptRequest(page, request(base + "entity/7"))!!.data.readBytes()
        assertTrue(String(xml).contains("Les voiliers"))
        val script = client.shouldInterceptRequest(page, request("https://appassets.androidplatform.net/assets/@elvavia-com/reader-xml-entity/dist/rxe.js"))
        assertTrue(String(script!!.data.readBytes()).contains("loadEntity"))

        // the script's call when the image is tapped
        val bridge = shadowOf(page).getJavascriptInterface("android_interface") as JavascriptActionDelegate
        // The image path sits under the same API prefix as the XML, so the bytes come from the
        // issue; the caption's bold tags are dropped, giving Le port.
        bridge.onItemClicked("""{"itemModel":{"content":{"src":"/api/document/current/xmlv3/image/photo.jpg","text":"Le <b>port</b>"}}}""")
        val viewer = shadowOf(reader).nextStartedActivity
        assertEquals(ImageActivity::class.java.name, viewer.component!!.className)
        assertArrayEquals(ReaderIssue.image, viewer.getByteArrayExtra("image"))
        assertEquals("Le port", viewer.getStringExtra("legend"))
    }
}
