package fr.epresse.android

import android.content.Intent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import com.evdarix.standalone.app.giepresse.SignIn
import com.evdarix.standalone.app.giepresse.TitleActivity
import com.evdarix.standalone.app.giepresse.fragment.EneideSearchFragment
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the screens rest on: a screen hears the app's broadcasts while it lives and no more once destroyed; a business
 * object the server cannot give is reported to the screen, which shows its error state.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenLifeTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun goToTab(id: Int) {
        // The same local broadcast the app uses to switch tabs; the idle lets the main looper
        // handle it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("goToRootFragmentAction").putExtra("rootIDExtra", id))
        Screens.idle()
    }

    @Test
    fun broadcastsStopAtDestroyAndAnUnavailableIssueShowsTheError() {
        KioskServer.ensureStarted()
        Robolectric.buildActivity(EpresseSplashScreenActivity::class.java).setup()
        // The splash opens the main screen once its configuration loads; peek leaves that intent
        // for the next line.
        Screens.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val main = screen.get()
        goToTab(R.id.navigation_search)
        assertEquals(R.id.navigation_search, main.bottomNavigationView.selectedItemId)
        // As a user, the screen is left once shown: its load, then its search box's first query, 750 ms later, are over
        val search = main.supportFragmentManager.fragments.filterIsInstance<EneideSearchFragment>().single()
        Screens.idleUntil { search.isFragmentInitialized }
        // Sleeps in real time past the 750 ms query delay, with margin, before the looper runs
        // what that query posted.
        Thread.sleep(2000)
        Screens.idle()
        Screens.idleUntil { search.view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing == false }
        // Once destroyed, the screen must no longer take the tab broadcast, so its selected tab
        // stays on search.
        screen.pause().stop().destroy()
        goToTab(R.id.navigation_kiosk)
        assertEquals(R.id.navigation_search, main.bottomNavigationView.selectedItemId)

        val title = Robolectric.buildActivity(TitleActivity::class.java, Intent(app, TitleActivity::class.java)
            .putExtra("titleIdentifier", 10).putExtra("issueId", 9999)).setup().get()
        val unavailable = app.getString(R.string.unavailable_service)
        Screens.idleUntil { unavailable in Screens.texts(title.window.decorView) }
    }
}
