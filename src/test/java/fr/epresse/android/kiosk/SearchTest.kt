/*
 * Opens the search tab, types an upper-case accented word and lets the screen settle. It then
 * checks the shown texts: Hebdo Sciences must be there and Le Quotidien du Matin must not.
 */
package fr.epresse.android.kiosk

import android.widget.EditText
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search tab finds a title by a word of its name, without case or accents. */
@RunWith(RobolectricTestRunner::class)
class SearchTest : AppTest() {

    @Test
    fun searchTabFindsTitle() {
        val main = Screens.main()
        main.findViewById<android.view.View>(R.id.navigation_search).performClick()
        Screens.settle()
        main.findViewById<EditText>(R.id.search_text).setText("SCIÉNCES")
        Screens.settle()
        val shown = Screens.texts(main.window.decorView)
        // contains on the list matches whole texts exactly, so a longer text holding the name does
        // not count.
        assertTrue(shown.toString(), shown.contains("Hebdo Sciences") && !shown.contains("Le Quotidien du Matin"))
    }
}
