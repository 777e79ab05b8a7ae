/*
 * Signs in a user whom the server marks for the offer, waits for the main screen to start the
 * offer activity, and then builds that activity from the captured intent. Robolectric does not
 * launch started activities by itself, so each screen in the chain is built by hand. From the
 * offer the test follows the subscription screen through the terms, the subscribe call and the
 * success dialog.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.view.View
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import fr.epresse.android.AppTest
import fr.epresse.android.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import fr.epresse.android.Screens

/** An Orange customer meets the Ulysses offer popup on the main screen; it leads to the subscription, which the server takes. */
@RunWith(RobolectricTestRunner::class)
class UlyssesOfferTest : AppTest() {

    @Test
    fun offerPopupLeadsToTheSubscription() {
        SignIn.asUser("dora@example.org", "dora-secret")
        val main = Screens.main()
        var shown: Intent? = null
        Screens.idleUntil {
            // Intents for other screens are read and dropped while polling; only the offer's
            // intent is kept in shown.
            shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == OfferPresentationActivity::class.java.name }
                ?.also { shown = it } != null
        }
        val popup = Robolectric.buildActivity(OfferPresentationActivity::class.java, shown).setup().get()
        Screens.idle()
        assertTrue(Screens.texts(popup.window.decorView).toString(), "Pack 5 credits" in Screens.texts(popup.window.decorView))

        popup.findViewById<View>(R.id.enjoy).performClick()
        val subscription = Screens.next(UlyssesSubscriptionActivity::class.java)
        // The subscribe button stays disabled until the terms layout has been clicked.
        assertFalse(subscription.ulyssesSubscribtionButton.isEnabled)
        subscription.ulyssesTermValidationLayout.performClick()
        subscription.ulyssesSubscribtionButton.performClick()
        Screens.idleUntil { subscription.sweetAlertDialog.alerType == SweetAlertDialog.SUCCESS_TYPE }
        Screens.find(subscription.sweetAlertDialog.window!!.decorView, subscription.getString(R.string.dialog_ok))!!.performClick()
        Screens.idle()
        // Confirming the success dialog finishes both the subscription screen and the offer popup
        // behind it.
        assertTrue(subscription.isFinishing && popup.isFinishing)
    }
}
