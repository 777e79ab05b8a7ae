package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.net.Uri
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper.Companion.DeepLinkType
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An epresse://my-account link goes through the dispatcher and the main screen to the account page. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest : AppTest() {

    @Test
    fun accountLinkOpensTheProfileOnTheAccountPage() {
        KioskServer.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        Screens.open(DeeplinkDispatcherActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("epresse://my-account")).setClass(app, DeeplinkDispatcherActivity::class.java))
        Screens.next(MainActivity::class.java)

        // nextStartedActivity pops one recorded intent per call and returns null once none is
        // left, which ends the sequence; single then fails if the profile was started zero times
        // or more than once.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val profile = started.single { it.component?.className == ProfileActivity::class.java.name }
        assertEquals(DeepLinkType.MyAccount, profile.getSerializableExtra("deepLink"))
    }
}
