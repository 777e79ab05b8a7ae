/*
 * Two tests open CategoryActivity through Screens.open with a categoryIdentifier extra and read
 * every text under its decor view with Screens.texts. Identifier 2 must show its tabs and titles,
 * and 999 must show the error with retry.
 */
package fr.epresse.android.kiosk

import android.app.Activity
import android.content.Intent
import com.evdarix.standalone.app.giepresse.CategoryActivity
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A category opens with its "all titles" tab and one tab per sub-category, each with its titles; an unknown one
 * shows the service's error with its retry button.
 */
@RunWith(RobolectricTestRunner::class)
class CategoryTest : AppTest() {

    @Test
    fun categoryShowsSubCategoryTabsWithTitles() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("categoryIdentifier", 2)
        val screen = Screens.open<Activity>(intent)
        val shown = Screens.texts(screen.window.decorView)
        // containsAll ignores order and any other text shown; on failure, the message lists
        // everything that was shown.
        assertTrue(shown.toString(), shown.containsAll(listOf("Actualite", "Tous les titres", "Regions", "Le Quotidien du Matin - Ouest")))
    }

    @Test
    fun unknownCategoryShowsTheErrorWithRetry() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CategoryActivity::class.java).putExtra("categoryIdentifier", 999)
        val screen = Screens.open<Activity>(intent)
        val shown = Screens.texts(screen.window.decorView)
        // The expected texts are read from the app's resources, so they follow its strings rather
        // than fixed wording.
        assertTrue(shown.toString(), shown.containsAll(listOf(screen.getString(R.string.unavailable_service), screen.getString(R.string.retry))))
    }
}
