package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import com.evdarix.standalone.app.giepresse.fragment.DetailArticlyFragment
import com.evdarix.standalone.app.giepresse.fragment.HomeArticlyFragment
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The articles tab loads its page for the signed-in user, and a link to another site opens in the browser; the
 * page's bridge opens an article once the device is locked, and the article screen shares it; a title's articles
 * open in a tab of their own; a title without rights opens for purchase.
 */
@RunWith(RobolectricTestRunner::class)
class ArticlesTest : AppTest() {
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun articlesTabOpensAndSharesAnArticle() {
        val base = KioskServer.ensureStarted().baseUrl()
        SignIn.asUser("alice@example.org", "alice-secret")
        val main = Screens.main()
        main.findViewById<View>(R.id.navigation_articly).performClick()
        Screens.idle()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<HomeArticlyFragment>().single()
        val page = shadowOf(tab.webView).lastLoadedUrl
        assertTrue(page, page.startsWith(main.getString(R.string.articly_home_url)) && "x-user-token=" in page)

        // a link to another site opens in the browser, out of reach of the page's bridge; one on the site stays
        fun link(to: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(to)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(tab.articlyWebViewClient.shouldOverrideUrlLoading(tab.webView, link("https://elsewhere.example/page")))
        assertEquals("https://elsewhere.example/page", app.nextStartedActivity.dataString)
        assertFalse(tab.articlyWebViewClient.shouldOverrideUrlLoading(tab.webView, link(main.getString(R.string.articly_home_url) + "economie")))

        // what the page calls, as its script would
        val bridge = shadowOf(tab.webView).getJavascriptInterface("ePresseAndroid") as HomeArticlyFragment
        val url = "$base/article.elvavia.com/article/1001-1/24101/1010"
        bridge.doAction("updateTab", """{"tabTitle": "Politique"}""")
        bridge.doAction("openArticle", """{"articlyURL": "$url", "mediaTitle": "Le Quotidien du Matin",
            "articleTitle": "Le budget vote", "articleChapo": "Les deputes ont adopte le budget."}""")
        Screens.idleUntil { app.peekNextStartedActivity() != null }
        val detail = Screens.next(DetailArticlyActivity::class.java)
        val article = detail.supportFragmentManager.fragments.filterIsInstance<DetailArticlyFragment>().single()
        assertEquals(url, shadowOf(article.webView).lastLoadedUrl.substringBefore("?x-user-token"))
        article.shareButton.performClick()
        val shared = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(url))

        bridge.doAction("updateRight", """{"issueId": 1001, "publicationId": 10}""")
        bridge.doAction("openTitleArticly", """{"articlyURL": "${main.getString(R.string.articly_home_url)}titre/hebdo-sciences"}""")
        Screens.idle()
        val titleTab = main.supportFragmentManager.fragments.filterIsInstance<HomeArticlyFragment>().single { it !== tab }
        assertTrue(shadowOf(titleTab.webView).lastLoadedUrl.contains("/titre/hebdo-sciences"))
        assertEquals(View.VISIBLE, titleTab.view!!.findViewById<View>(R.id.toolbar).visibility)

        bridge.doAction("openTitle", """{"issueId": 2001, "hasRight": false, "articlyURL": "$url"}""")
        val title = app.nextStartedActivity
        assertEquals(TitleActivity::class.java.name, title.component?.className)
        assertTrue(title.getBooleanExtra("closeAfterPurchase", false))
    }
}
