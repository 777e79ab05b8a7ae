package com.evdarix.standalone.app.giepresse

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.standalone.app.giepresse.fragment.EneideDetailPurchaseFragment
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The library tab lists the issues the server holds for the signed-in user; a publication opens its own list.
 * Then a download from it, on a device past the user's limit of devices, is refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class LibraryTest : AppTest() {

    @Test
    fun listsTheIssuesThenRefusesADevicePastTheLimit() {
        KioskServer.ensureStarted()
        SignIn.asUser("dan@example.org", "dan-secret")
        val main = Screens.main()
        main.findViewById<View>(R.id.navigation_library).performClick()
        // nothing downloaded yet: the library opens on its downloaded issues
        Screens.idleUntil { main.getString(R.string.no_issues) in Screens.texts(main.window.decorView) }

        main.findViewById<View>(R.id.filterNotDownloaded).performClick()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Two rows, one per publication rather than one per issue, since one publication has two
        // issues.
        Screens.idleUntil { list.childCount == 2 }
        val shown = Screens.texts(main.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Hebdo Sciences", "05 avril 2024", "Le Quotidien du Matin")))

        // the publication with two issues opens its own list
        generateSequence(Screens.find(list, "Le Quotidien du Matin")) { it.parent as? View }.first { it.parent == list }.performClick()
        // The publication's list replaces the fragment in the container, and its issues load after
        // it shows.
        Screens.idleUntil { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is EneideDetailPurchaseFragment }
        Screens.idleUntil { Screens.texts(main.window.decorView).containsAll(listOf("10 avril 2024", "11 avril 2024")) }

        // this user's devices fill the limit and none may be unlocked yet: a download is refused (the app's DRM check)
        generateSequence(Screens.find(main.window.decorView, "11 avril 2024")) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        // The first dialog is the download question. The refusal comes in a later dialog.
        Screens.idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The message is formatted with an empty argument and trimmed, then matched as a prefix,
        // so the argument's value does not matter.
        val refused = main.getString(R.string.max_device_error, "").trim()
        Screens.idleUntil { ShadowDialog.getLatestDialog()?.let { Screens.texts(it.window!!.decorView).any { it.startsWith(refused) } } == true }
        // The refusal leaves no issue file behind.
        assertFalse(File(main.getExternalFilesDir(null), "1002.dly").exists())
    }
}
