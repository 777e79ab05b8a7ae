/*
 * Walks from the profile menu into more options and the settings screen, and then to a title page,
 * checking each step by the intents started and the texts and notifications shown. The data saver
 * is turned on by setting the shadow ConnectivityManager's status and sending the broadcast that
 * the system would send. The settings screen and the download service must therefore both read
 * that status, one when notified and one when asked to download. The last check waits on the
 * shadow NotificationManager, because the refusal is only visible as a posted notification.
 */
package com.evdarix.standalone.app.giepresse

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import com.evdarix.standalone.app.giepresse.fragment.ProfileFragment
import com.evdarix.standalone.app.giepresse.fragment.SettingsFragment
import com.evdarix.standalone.app.giepresse.fragment.SettingsMoreOptionsFragment
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * More options sends the idea, bug and share e-mails and opens the settings; the data saver that the user turns
 * on from there shows in the settings and stops the download service.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * A getter, so that each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun moreOptionsAndDataSaverFollowedByTheDownloadService() {
        SignIn.asUser("alice@example.org", "alice-secret")
        val profile = Screens.open(ProfileActivity::class.java)
        // Clicks a row, runs the main looper's due tasks and gives the fragment now on top.
        // Nothing is popped, so more options stays underneath settings.
        fun opened(row: View): Any = row.performClick().let { Screens.idle(); profile.supportFragmentManager.fragments.last() }
        val more = opened(profile.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single().moreOptions)
            as SettingsMoreOptionsFragment
        // Each pair is a row and the subject that its mail must carry. The subject is compared
        // with the resolved resource, not with a literal.
        for ((row, subject) in listOf(more.submitIdea to R.string.contact_suggestions_subject,
                more.reportBug to R.string.contact_support_subject, more.shareApp to R.string.share_subject)) {
            row.performClick()
            // Each click queues one intent, and reading nextStartedActivity removes it, so every
            // pass reads the mail of its own row.
            val mail = shadowOf(profile).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(app.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        }

        val settings = opened(more.configure) as SettingsFragment
        assertEquals(app.getString(R.string.allow_data_saver_disabled), settings.dataSaverStatus.text.toString())
        settings.dataSaver.performClick()
        // The row only sends the user to the system's screen and changes nothing itself, which is
        // why the next step sets the status on the shadow.
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, shadowOf(profile).nextStartedActivity.action)
        // the user turns the data saver on in the system's screen, which tells the apps
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        // The shadow's new status reaches the settings screen through this broadcast, the one the
        // system sends when the restriction changes.
        app.sendBroadcast(Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED))
        Screens.idle()
        assertEquals(app.getString(R.string.allow_data_saver_enabled), settings.dataSaverStatus.text.toString())

        // the download of an owned issue, asked from its cover on the title page, is refused by the service
        val title = Robolectric.buildActivity(TitleActivity::class.java,
            Intent(app, TitleActivity::class.java).putExtra("titleIdentifier", 10).putExtra("issueId", 1001)).setup().get()
        // The cover view exists only once the issue has loaded, so findViewById returns null until
        // then.
        Screens.idleUntil { title.findViewById<View>(R.id.titleCover) != null }
        title.findViewById<View>(R.id.titleCover).performClick()
        val refused = app.getString(R.string.error_background_download_restricted_by_datasaver)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Matches on the notification's text extra, polling until the service has posted the
        // refusal.
        Screens.idleUntil { notifications.allNotifications.any { it.extras.getCharSequence("android.text")?.toString() == refused } }
    }
}
