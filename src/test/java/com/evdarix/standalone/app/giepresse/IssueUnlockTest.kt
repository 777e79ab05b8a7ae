package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.view.View
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Credits: a user's credits unlock an issue from its title page into the library, and no more once spent. */
@RunWith(RobolectricTestRunner::class)
class IssueUnlockTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Opens TitleActivity on one issue of one title and returns its decor view for text lookups.
     */
    private fun openIssue(issueId: Int, titleId: Int) = Robolectric.buildActivity(TitleActivity::class.java,
        Intent(app, TitleActivity::class.java).putExtra("titleIdentifier", titleId).putExtra("issueId", issueId)).setup().get().window.decorView

    /**
     * The issue ids in the user's library on the server across all publications, or null if the
     * call returns nothing.
     */
    private fun library() = WebServicesWrapper.getElvaviaServicesInstance().getCloudDownloads(null, false)
        ?.publicationItems?.flatMap { it.issuesData.orEmpty() }?.map { it.issueId }

    @Test
    fun creditsUnlockAnIssueIntoTheLibraryAndAnIssueWithoutCreditsLeftIsRefused() {
        KioskServer.ensureStarted()
        SignIn.asUser("bob@example.org", "bob-secret")
        // bob's pack has 2 credits: the science weekly costs 2
        val sciences = openIssue(2001, 20)
        Screens.idleUntil { "Lire avec 2 crédits" in Screens.texts(sciences) }
        // meanwhile, on another device of bob's, one credit goes on an issue
        WebServicesWrapper.getElvaviaServicesInstance(UserType.OTHER).unlockRight(1002)

        // The page still offers 2 credits but only 1 is left, so the server refuses, and the
        // library holds only 1002, unlocked elsewhere.
        sciences.findViewById<View>(R.id.buyingIssueWithCreditLayout).performClick()
        Screens.idleUntil { ShadowDialog.getLatestDialog()?.let { "Le crédit n'a pas pu être utilisé." in Screens.texts(it.window!!.decorView) } == true }
        assertEquals(listOf(1002), library())

        // the credit left unlocks an issue that costs one
        val west = openIssue(1101, 11)
        Screens.idleUntil { "Lire avec 1 crédit" in Screens.texts(west) }
        west.findViewById<View>(R.id.buyingIssueWithCreditLayout).performClick()
        Screens.idleUntil { "Lire avec 1 crédit" !in Screens.texts(west) }
        // The credit left is exactly the cost of issue 1101, and the order of the ids is not
        // checked.
        assertEquals(setOf(1002, 1101), library()?.toSet())
    }
}
