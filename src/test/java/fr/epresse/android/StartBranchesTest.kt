/*
 * Robolectric tests that drive the app's start through its real activities: each builds a screen
 * with Robolectric.buildActivity and reads what it started from the shadow application's queue.
 * Screens.splash takes the splash's intent and returns the intent the splash opens next.
 * KioskServer.ensureStarted comes before any screen is built, and both configuration URL
 * properties are set before the splash runs. The connectivity test sends the system's connectivity
 * broadcast itself and listens for the app's local report.
 */
package fr.epresse.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evdarix.standalone.app.giepresse.AppRatingActivity
import com.evdarix.standalone.app.giepresse.AppUpdateActivity
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import com.evdarix.standalone.app.giepresse.ProfileActivity
import com.evdarix.standalone.app.giepresse.ws.EpresseServices
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.smartapprating.RemoteConfigFactory
import com.talvovel.smartappupdate.SmartAppUpdateManager
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The branches of the start. A screen opened first goes through the splash, which then opens it; a logged-out
 * user is asked once to accept the EULA; each start opens at most one popup, the update one first, as the remote
 * settings say; the connectivity listener reports each change of network.
 */
@RunWith(RobolectricTestRunner::class)
class StartBranchesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * generateSequence without a seed calls the lambda until it gives null, and each
     * nextStartedActivity call removes one intent. This empties the queue and returns the intents
     * in start order, so a second call right after gives an empty list.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun firstScreenGoesThroughTheSplashThenOpensAndTheEulaIsAskedOnce() {
        KioskServer.ensureStarted()
        // Built before any start has happened, the profile must hand over to the splash and
        // finish, as the next three lines check.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, ProfileActivity::class.java).putExtra("origin", "shortcut")).setup().get()
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(EpresseSplashScreenActivity::class.java.name, splash.component?.className)
        assertTrue(profile.isFinishing)
        // The forwarded intent must name the profile again and keep the origin extra; built from
        // it, the profile now stays open.
        val resumed = Screens.splash(splash)
        assertEquals(ProfileActivity::class.java.name, resumed.component?.className)
        assertEquals("shortcut", resumed.getStringExtra("origin"))
        assertFalse(Robolectric.buildActivity(ProfileActivity::class.java, resumed).setup().get().isFinishing)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val eula = ShadowDialog.getLatestDialog() as AlertDialog
        // With no message view, ?.text gives null and toString turns it into the text null, so the
        // check fails rather than throwing.
        assertEquals(app.getString(R.string.dialog_eula_message), eula.findViewById<TextView>(android.R.id.message)?.text.toString())
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the positive click posted to the main looper before the second start.
        shadowOf(Looper.getMainLooper()).idle()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The same dialog object is still the latest, so the second start showed no new EULA.
        assertSame(eula, ShadowDialog.getLatestDialog())
    }

    @Test
    fun eachStartOpensAtMostOnePopupAsTheRemoteSettingsSay() {
        val server = KioskServer.ensureStarted()
        // Both properties point at paths on the local server and must be set before Screens.splash
        // below loads the configuration.
        System.setProperty(SmartAppUpdateManager.CONFIGURATION_URL_PROPERTY, server.baseUrl() + "/settings.example/update.json")
        System.setProperty(RemoteConfigFactory.CONFIGURATION_URL_PROPERTY, server.baseUrl() + "/settings.example/rating.json")
        // the splash loads the configuration from the server and opens the main screen
        val main = Screens.splash()
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // Three starts in a row, each built from the main screen's intent; for each one, the
        // activities it started are built and their classes collected.
        val popups = (1..3).map {
            val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
            // A click listener on the profile button is the test's sign that this start has
            // finished setting up.
            Screens.idleUntil { activity.profileButton.hasOnClickListeners() }
            // each popup the start opens shows
            @Suppress("UNCHECKED_CAST")
            started().map { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get().javaClass }
        }
        // The update popup is expected on the first start, the rating popup on the second, and
        // none on the third.
        assertEquals(listOf(listOf(AppUpdateActivity::class.java), listOf(AppRatingActivity::class.java), emptyList()), popups)
    }

    @Test
    fun connectivityListenerReportsEachChangeOfNetwork() {
        val reports = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                reports += intent.getBooleanExtra("hasConnectivity", true)
            }
        }, IntentFilter("connectivityChangedAction"))
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun systemSays(connected: Boolean) {
            // No active network stands for disconnected; connected is a Wi-Fi NetworkInfo in the
            // CONNECTED state.
            network.setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
            @Suppress("DEPRECATION")
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
        }
        systemSays(false)
        // The same state twice yields one report, so only a change is reported.
        systemSays(false)
        assertEquals(listOf(false), reports)
        assertFalse(EpresseServices.getInstance().isConnected)
        systemSays(true)
        assertEquals(listOf(false, true), reports)
        assertTrue(EpresseServices.getInstance().isConnected)
    }
}
