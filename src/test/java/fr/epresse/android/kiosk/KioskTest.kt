/*
 * Opens the main screen, taps the kiosk tab and lets the screen settle. It then checks that the
 * texts under the window include the carousel's title, a news headline and the À la une heading.
 */
package fr.epresse.android.kiosk

import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The free kiosk tab shows the carousel and the news strip from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class KioskTest : AppTest() {

    @Test
    fun kioskShowsCarouselAndNews() {
        val main = Screens.main()
        main.findViewById<android.view.View>(R.id.navigation_kiosk).performClick()
        Screens.settle()
        val shown = Screens.texts(main.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Hebdo Sciences", "Greve dans les transports", "À la une")))
    }
}
