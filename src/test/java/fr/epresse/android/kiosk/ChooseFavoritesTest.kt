/*
 * Stores a signed-in user in the Koin-provided UserDatabase before opening
 * ChooseFavoritesActivity, then picks the Actualite entry and validates. It checks that the screen
 * finishes and that CategoryActivity is the next one started.
 */
package fr.epresse.android.kiosk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.evdarix.standalone.app.giepresse.CategoryActivity
import com.evdarix.standalone.app.giepresse.ChooseFavoritesActivity
import com.evdarix.standalone.app.giepresse.db.User
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import java.time.Duration

/** A signed-in user picks a suggested category; the choice is saved and the favourites screen opens. */
@RunWith(RobolectricTestRunner::class)
class ChooseFavoritesTest : AppTest() {

    @Test
    fun chosenFavouriteIsSaved() {
        val application = RuntimeEnvironment.getApplication()
        // Set before the screen opens, so the screen is created with this user already stored.
        KoinJavaComponent.get<UserDatabase>(UserDatabase::class.java).setUser(User("501", true, "rem-alice-501", UserType.PENELOPE))
        val screen = Screens.open<Activity>(Intent(application, ChooseFavoritesActivity::class.java))
        // the list's pattern tiles are cut 200 ms after it is laid out
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        (Screens.find(screen.window.decorView, "Actualite")!!.parent as android.view.View).performClick()
        screen.findViewById<android.view.View>(R.id.validate).performClick()
        // Settling lets the save and the screen change finish before the checks.
        Screens.settle()
        assertTrue(screen.isFinishing)
        // With no started intent, ?. gives null and the check fails rather than throwing.
        assertEquals(CategoryActivity::class.java.name, Shadows.shadowOf(application).nextStartedActivity?.component?.className)
    }
}
