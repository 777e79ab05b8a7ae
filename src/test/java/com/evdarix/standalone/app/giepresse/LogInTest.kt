/*
 * Walks the e-mail sign-in. On the authentication choice screen, the Facebook button must start
 * nothing, and the e-mail button must open a WebViewActivity loading the log-in URL. The test
 * posts the log-in form to the local kiosk server itself and hands the JSON answer to the web
 * view's bridge as signed_in. UserDatabase from Koin must then hold user 501 with its reminder
 * token, and TokenProvider must hold an epresse token. MainActivity must be started and the log-in
 * page must be finishing.
 */
package com.evdarix.standalone.app.giepresse

import android.view.View
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.fragment.AbstractWebViewFragment
import com.evdarix.standalone.app.giepresse.ws.TokenProvider
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** The choice screen's e-mail button opens the log-in page, whose signed_in call stores the user and tokens. */
@RunWith(RobolectricTestRunner::class)
class LogInTest : AppTest() {

    @Test
    fun emailLogInStoresTheUserAndOpensTheKiosk() {
        val server = KioskServer.ensureStarted()
        val choice = Screens.open(AuthenticationActivity::class.java)
        choice.findViewById<View>(R.id.facebook).performClick()
        Screens.idle()
        assertNull("Facebook's sign-in is cancelled", shadowOf(choice).nextStartedActivity)

        choice.findViewById<View>(R.id.email).performClick()
        val page = Screens.next(WebViewActivity::class.java)
        val webView = (page.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AbstractWebViewFragment).webView
        // Only the start of the URL is checked, so any query appended to the log-in address still
        // passes.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith(page.getString(R.string.loginSubscriptionUri)))

        // The page posts its form and hands the answer to the bridge, as its script does
        val form = URL(server.baseUrl() + "/www.newsstand.example/webviews/connexion?format=json").openConnection() as HttpURLConnection
        // doOutput must be set before the output stream is taken; writing a body then turns the
        // request into a POST.
        form.doOutput = true
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The @ of the e-mail is sent as %40, as form encoding requires.
        form.outputStream.use { it.write("email=alice%40example.org&password=alice-secret".toByteArray()) }
        // Reading the input stream sends the request and reads the whole answer; an error status
        // throws here and fails the test.
        val payload = form.inputStream.bufferedReader().readText()
        val bridge = shadowOf(webView).getJavascriptInterface("EpresseAndroid") as AbstractWebViewFragment
        bridge.notifyNative("signed_in", payload)
        Screens.idle()

        val users = KoinJavaComponent.get<UserDatabase>(UserDatabase::class.java)
        assertTrue(users.isUserLoggedIn())
        assertEquals("501", users.getEpresseId())
        assertEquals("rem-alice-501", users.getReminderToken())
        // The token's value comes from the server's answer, so only its presence is checked.
        assertTrue(KoinJavaComponent.get<TokenProvider>(TokenProvider::class.java).getEpresseToken() != null)
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        assertTrue(page.isFinishing)
    }
}
