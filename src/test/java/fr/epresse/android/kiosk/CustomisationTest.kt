/*
 * Signs in with SignIn.asUser and reads the order of three kiosk categories from the main screen's
 * texts. It opens the profile from the intent that the profile button starts and finds the single
 * FavouritesCustomisationFragment among the fragments' child fragments. It drags that fragment's
 * second row above the first with hand-built touch events, then waits for the kiosk on the
 * still-open main screen to show the new order.
 */
package fr.epresse.android.kiosk

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.evdarix.standalone.app.giepresse.ProfileActivity
import com.evdarix.standalone.app.giepresse.SignIn
import com.evdarix.standalone.app.giepresse.fragment.FavouritesCustomisationFragment
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * From the profile, the user drags a category above her favourite one; the order is saved to the server, her
 * favourite titles stay, and the kiosk follows the new order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CustomisationTest : AppTest() {

    @Test
    fun draggedCategoryOrderIsSavedAndKioskFollows() {
        SignIn.asUser("alice@example.org", "alice-secret")
        val main = Screens.main()
        main.findViewById<View>(R.id.navigation_kiosk).performClick()
        Screens.settle()
        fun kiosk() = Screens.texts(main.window.decorView)
        // distinct keeps each name at its first place, so texts shown as A la une, Actualite, A la
        // une read as A la une, Actualite.
        fun kioskOrder() = kiosk().filter { it in listOf("A la une", "Actualite", "Magazines") }.distinct()
        assertEquals(listOf("Magazines", "A la une", "Actualite"), kioskOrder())

        main.findViewById<View>(R.id.profileButton).performClick()
        val profile = Screens.open<ProfileActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        profile.findViewById<View>(R.id.personal).performClick()
        Screens.settle()
        val list = profile.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<FavouritesCustomisationFragment>().single().recyclerView
        // a long press on the second row, moved above the first, then let go
        val row = list.getChildAt(1)
        // One down time shared by every event marks them as a single gesture.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Int) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
            row.width / 2f, y.toFloat(), 0))
        touch(MotionEvent.ACTION_DOWN, row.top + row.height / 2)
        // Running the looper past the long-press timeout, plus 100 ms, lets the long press fire
        // before any move.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100L, TimeUnit.MILLISECONDS)
        // A first 1-pixel move, then one just above the first row's top, where the finger is
        // lifted.
        touch(MotionEvent.ACTION_MOVE, row.top + row.height / 2 - 1)
        touch(MotionEvent.ACTION_MOVE, list.getChildAt(0).top - 1)
        touch(MotionEvent.ACTION_UP, list.getChildAt(0).top - 1)

        // Waits until the first two categories have swapped places.
        Screens.idleUntil { kioskOrder() == listOf("A la une", "Magazines", "Actualite") }
        assertTrue(kiosk().toString(), "Mes favoris" in kiosk())
    }
}
