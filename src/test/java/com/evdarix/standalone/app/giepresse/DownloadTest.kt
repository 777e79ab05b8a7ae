package com.evdarix.standalone.app.giepresse

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.pdffragment.PDFFragment
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation.DownloadStatus
import com.evdarix.standalone.app.giepresse.service.getUserDownloads
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import io.realm.Realm
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Download, reading and the library's delete: an issue of the library downloads under the device's DRM lock (its record
 * kept in the app's database, the file on the device, a notification when done), opens in the reader where a page
 * turns, and is deleted from the library.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DownloadTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun tapRow(main: MainActivity, text: String) {
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        Screens.idleUntil { Screens.find(list, text) != null }
        generateSequence(Screens.find(list, text) as View) { it.parent as? View }.first { it.parent == list }.performClick()
    }

    private fun <T> downloads(read: (List<DownloadInformation>) -> T): T {
        val realm = Realm.getDefaultInstance()
        try { return read(getUserDownloads(realm, "501")) } finally { realm.close() }
    }

    @Test
    fun downloadsOpensInTheReaderAndDeletes() {
        KioskServer.ensureStarted()
        SignIn.asUser("alice@example.org", "alice-secret")
        val main = Screens.main()
        main.findViewById<View>(R.id.navigation_library).performClick()
        Screens.idleUntil { main.findViewById<View>(R.id.filterNotDownloaded) != null }
        main.findViewById<View>(R.id.filterNotDownloaded).performClick()
        tapRow(main, "Le Quotidien du Matin")
        // yes to the question on mobile networks
        Screens.idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idleUntil { downloads { it.singleOrNull()?.getDownloadStatus() } == DownloadStatus.EXTRACTED }
        assertEquals(100, downloads { it.single().progress })
        val file = File(app.getExternalFilesDir(null), "1001.dly")
        assertTrue(file.exists())
        val done = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("Le Quotidien du Matin - 10 avril 2024", shadowOf(done.single()).contentTitle)

        // the downloaded issue opens, after the device lock check, in the reader on its first page; a page turns
        main.findViewById<View>(R.id.filterDownloaded).performClick()
        tapRow(main, "Le Quotidien du Matin")
        Screens.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        Robolectric.buildActivity(PreReaderActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Screens.idleUntil { "1\n1 / 4" in Screens.texts(reader.window.decorView) }
        reader.supportFragmentManager.fragments.filterIsInstance<PDFFragment>().single().setPageIndex(1, false)
        assertTrue(Screens.texts(reader.window.decorView).toString(), "2\n2 / 4" in Screens.texts(reader.window.decorView))

        // the trash of the library, then the delete button, remove the file and its record
        main.findViewById<View>(R.id.trash).performClick()
        val delete = { main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.delete) }
        Screens.idleUntil { delete().isShown }
        delete().performClick()
        Screens.idleUntil { !file.exists() }
        assertTrue(downloads { it.isEmpty() })
    }
}
