package fr.epresse.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main screen has its five bottom tabs and the first one shows the kiosk the server serves. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun tabsAndKioskFromTheServer() {
        val activity = Screens.main()
        assertEquals(5, activity.bottomNavigationView.menu.size())
        val unavailable = activity.getString(R.string.unavailable_service)
        // The kiosk loaded from the server if its unavailable-service message is not shown.
        assertFalse("the kiosk says: $unavailable", unavailable in Screens.texts(activity.window.decorView))
    }
}
