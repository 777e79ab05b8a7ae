/*
 * Drives the account page of the profile screen for a user written straight into the UserDatabase
 * taken from Koin. The page must be a WebViewFragment on MyAccountAction, and its web view must
 * load a URL carrying user_id=501. The test then calls the page's JavaScript bridge with a
 * disconnect message, as the page script would. The user must stay signed in until the
 * confirmation dialog's positive button is pressed, and be signed out after.
 */
package com.evdarix.standalone.app.giepresse

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper.Companion.DeepLinkType
import com.evdarix.standalone.app.giepresse.db.User
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.fragment.WebViewFragment
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account page opens in the profile for a signed-in user, and its disconnect action asks, then signs out. */
@RunWith(RobolectricTestRunner::class)
class AccountPageTest : AppTest() {

    @Test
    fun accountPageDisconnectsAfterConfirmation() {
        KioskServer.ensureStarted()
        val users = KoinJavaComponent.get<UserDatabase>(UserDatabase::class.java)
        // The id "501" set here is the one the loaded URL must carry below.
        users.setUser(User("501", true, "rem-alice-501", UserType.UNKNOWN))
        val profile = Screens.open(ProfileActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("deepLink", DeepLinkType.MyAccount))

        val page = profile.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().single()
        assertEquals(WebViewFragment.WebViewAction.MyAccountAction, page.webViewAction)
        // Polls at most 50 times, 100 ms apart, because the page URL arrives asynchronously; if it
        // never comes, the assertion after the loop fails.
        for (round in 0 until 50) {
            if (shadowOf(page.webView).lastLoadedUrl != null) break
            Thread.sleep(100)
            Screens.idle()
        }
        // orEmpty turns a missing URL into an empty string, so the failure is an assertion with
        // the URL as its message rather than a null error.
        assertTrue(shadowOf(page.webView).lastLoadedUrl.orEmpty(), shadowOf(page.webView).lastLoadedUrl.orEmpty().contains("user_id=501"))

        (shadowOf(page.webView).getJavascriptInterface("EpresseAndroid") as WebViewFragment).notifyNative("disconnect", "{}")
        Screens.idle()
        // Disconnect first only asks: the user must still be signed in while the dialog is open.
        assertTrue(users.isUserLoggedIn())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertFalse(users.isUserLoggedIn())
    }
}
