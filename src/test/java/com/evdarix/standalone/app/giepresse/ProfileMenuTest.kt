/*
 * Drives the profile menu end to end under Robolectric: it signs in against the local server,
 * reaches the menu through the splash and main screen, then clicks each row and checks what the
 * click produced. Rows that push a fragment are checked by the last fragment in the profile
 * activity's manager, which is popped after each click so the next row starts from the menu again.
 * Rows that leave the app are checked through the queue of started intents that the activity
 * shadow keeps.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.view.View
import com.evdarix.standalone.app.giepresse.fragment.CustomisationFragment
import com.evdarix.standalone.app.giepresse.fragment.ProfileFragment
import com.evdarix.standalone.app.giepresse.fragment.SettingsMoreOptionsFragment
import com.evdarix.standalone.app.giepresse.fragment.WebViewFragment
import com.evdarix.standalone.app.giepresse.fragment.WebViewFragment.WebViewAction
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen's profile button opens the menu with the server's user; each row opens its page or link. */
@RunWith(RobolectricTestRunner::class)
class ProfileMenuTest : AppTest() {

    @Test
    fun rowsOpenTheirPagesAndLinks() {
        SignIn.asUser("alice@example.org", "alice-secret")
        val main = Screens.main()
        // Empties the queue of intents that the main screen started while loading, so that the
        // intent read next is the one the profile button starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.profileButton.performClick()
        val profile = Screens.next(ProfileActivity::class.java)
        val menu = profile.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single()
        // The user's name comes from the server after the screen is shown, so the test polls for
        // it before checking the e-mail.
        Screens.idleUntil { "Alice Martin" in Screens.texts(menu.requireView()) }
        assertTrue("alice@example.org" in Screens.texts(menu.requireView()))

        fun open(row: View): Any {
            row.performClick()
            Screens.idle()
            // Gives back the fragment that the click pushed and pops it at once, so every row is
            // clicked with the menu back on top.
            return profile.supportFragmentManager.fragments.last().also { profile.supportFragmentManager.popBackStackImmediate() }
        }
        for ((row, action) in listOf(menu.myAccountButton to WebViewAction.MyAccountAction, menu.offer to WebViewAction.OffersAction,
                menu.creditAndSubscribe to WebViewAction.CreditAndSubscriptionAction, menu.cgvu to WebViewAction.CGVU,
                menu.faq to WebViewAction.FAQ, menu.privacyPolicy to WebViewAction.PrivacyPolicy)) {
            assertEquals(action, (open(row) as WebViewFragment).webViewAction)
        }
        assertTrue(open(menu.customization) is CustomisationFragment)
        assertTrue(open(menu.moreOptions) is SettingsMoreOptionsFragment)

        menu.contact.performClick()
        // The contact row starts a chooser, and the e-mail intent itself is carried in the
        // chooser's EXTRA_INTENT.
        val mail = shadowOf(profile).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("support@newsstand.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The body must carry the customer number that the server gives for the signed-in user.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Numéro client : 501"))

        menu.rankApp.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=fr.epresse.android", shadowOf(profile).nextStartedActivity.dataString)
    }
}
