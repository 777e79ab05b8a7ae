package fr.epresse.android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J02: the main screen has its five bottom tabs and the first one shows the kiosk the server serves. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    @Test
    fun tabsAndKioskFromTheServer() {
        KioskServer.ensureStarted()
        // the app opens the main screen from its splash
        Robolectric.buildActivity(EpresseSplashScreenActivity::class.java).setup()
        repeat(30) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().visible().get()
        repeat(30) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        assertEquals(5, activity.bottomNavigationView.menu.size())
        val unavailable = activity.getString(R.string.unavailable_service)
        assertFalse("the kiosk says: $unavailable", shown(activity.window.decorView, unavailable))
    }

    private fun shown(view: View, text: String): Boolean =
        (view.isShown && view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { shown(view.getChildAt(it), text) })
}
