/*
 * Checks two analytics paths. Building the splash screen records its screen name with the
 * analytics sender. Opening an issue through the reader library sets a crash-report key and posts
 * a tracker event. The tracker event is awaited by polling, because it is not there as soon as
 * open returns.
 */
package fr.epresse.android

import com.elvavia.pdfreader.ReaderIssue
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.SignIn
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.piwik.sdk.Piwik
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A screen's analytics reach the app's senders, and the reader's events reach the registered loggers. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun screenAndReaderEventsReachTheirSenders() {
        KioskServer.ensureStarted()
        Robolectric.buildActivity(EpresseSplashScreenActivity::class.java).setup()
        assertTrue(FirebaseAnalytics.getInstance(app).screens.contains("Splashscreen"))

        // Hands the reader an issue activated under filesDir, and the next call then opens it.
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1201")))
        ReaderIssue.open(app)
        assertEquals("DLY_issue-1201", FirebaseCrashlytics.getInstance().customKeys["READING_DOCUMENT"])
        val matomo = Piwik.getInstance(app).trackers.single()
        // The tracker's events are read under its lock, since they may be added while the test
        // polls.
        Screens.idleUntil { synchronized(matomo) { matomo.events.any { it["category"] == "reader" && it["action"] == "open" } } }
    }
}
