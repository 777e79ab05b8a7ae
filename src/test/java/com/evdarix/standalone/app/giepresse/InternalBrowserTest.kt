/*
 * Checks the load_url action of the account page's bridge. A signed-in user's profile opens on
 * MyAccount, and once the page has loaded, a load_url message must start the internal browser
 * activity. That browser's fragment must load exactly the given URL, and back must then finish the
 * browser.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Intent
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper.Companion.DeepLinkType
import com.evdarix.standalone.app.giepresse.fragment.InternalWebViewFragment
import com.evdarix.standalone.app.giepresse.fragment.WebViewFragment
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A link the account page hands to the app opens in the internal browser, which loads it and closes on back. */
@RunWith(RobolectricTestRunner::class)
class InternalBrowserTest : AppTest() {

    @Test
    fun accountPageLinkOpensInTheInternalBrowser() {
        SignIn.asUser("alice@example.org", "alice-secret")
        val profile = Screens.open(ProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("deepLink", DeepLinkType.MyAccount))
        val page = profile.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().single()
        // The bridge is called only after the account page has loaded a URL.
        Screens.idleUntil { shadowOf(page.webView).lastLoadedUrl != null }

        val link = "https://www.newsstand.example/webviews/faq"
        (shadowOf(page.webView).getJavascriptInterface("EpresseAndroid") as WebViewFragment).notifyNative("load_url", """{"url":"$link"}""")
        val browser = Screens.next(InternalWebViewActivity::class.java)
        val fragment = browser.supportFragmentManager.fragments.filterIsInstance<InternalWebViewFragment>().single()
        Screens.idleUntil { shadowOf(fragment.webView).lastLoadedUrl != null }
        // Equality rather than a prefix check: the browser must load the link unchanged, with
        // nothing added.
        assertEquals(link, shadowOf(fragment.webView).lastLoadedUrl)

        // The browser is not destroyed here, so its closing is checked through isFinishing.
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }
}
