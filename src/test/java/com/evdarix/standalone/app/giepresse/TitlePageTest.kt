/*
 * Opens TitleActivity straight from a built intent, with no splash step, after @Before signs in
 * the same user for every test. Each test then polls the decor view's visible texts until the
 * server's data shows. openTitle puts the default title and issue extras and then lets a test add
 * or override extras, since a later putExtra with the same key replaces the earlier value. The
 * edition list is not in the activity's views and is reached through the application shadow's
 * latest popup window.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import fr.epresse.android.R
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The title page of an issue, for a signed-in subscriber (emma: Ulysse credits, the 10 April issue bought); one user
 * for the class, whose tests share the app's services and their tokens.
 */
@RunWith(RobolectricTestRunner::class)
class TitlePageTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        KioskServer.ensureStarted()
        SignIn.asUser("emma@example.org", "emma-secret")
    }

    /**
     * The lambda runs after the defaults are put, so an extra it sets under the same key wins. An
     * empty lambda opens issue 1001 of title 10.
     */
    private fun openTitle(extras: Intent.() -> Unit) = Robolectric.buildActivity(TitleActivity::class.java,
        Intent(app, TitleActivity::class.java).putExtra("titleIdentifier", 10).putExtra("issueId", 1001).apply(extras)).setup().get()

    @Test
    fun showsTheIssueOfTheTitle() {
        val activity = openTitle {}
        Screens.idleUntil { "Le Quotidien du Matin du 10 avril" in Screens.texts(activity.window.decorView) }
        assertTrue(Screens.texts(activity.window.decorView).toString(), "Le budget vote" in Screens.texts(activity.window.decorView))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The earlier issues section sits at the end of the list, and a RecyclerView only binds
        // rows near what it shows, so the list is scrolled to its last item before the text is
        // looked for.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Screens.idleUntil { "Numéros précédents" in Screens.texts(activity.window.decorView) }
    }

    @Test
    fun showsTheIssueOfAPremiumKioskTitleThatThePartnersStoreDoesNotSell() {
        // an Ulysse user opens, from the premium kiosk, an issue of a title that the Ulysse store does not sell
        val users = KoinJavaComponent.get<UserDatabase>(UserDatabase::class.java)
        // A data-class copy keeps the user's id and tokens and changes only the type, and the
        // screen reads it after this point.
        users.setUser(users.getUser()!!.copy(userType = UserType.ULYSSES))
        // Both ids are replaced, and the premium kiosk flag is added to the intent.
        val activity = openTitle { putExtra("titleIdentifier", 20).putExtra("issueId", 2001).putExtra("isPremiumKiosk", true) }
        Screens.idleUntil { "Hebdo Sciences n 815" in Screens.texts(activity.window.decorView) }
        assertTrue(Screens.texts(activity.window.decorView).toString(), "Inclus dans l'option Ulysse" in Screens.texts(activity.window.decorView))
    }

    @Test
    fun editionChoiceOpensTheOtherEdition() {
        val activity = openTitle {}
        Screens.idleUntil { "Nationale" in Screens.texts(activity.window.decorView) }
        activity.findViewById<View>(R.id.editionChoiceTitle).performClick()
        Screens.idle()
        // The edition choice opens a PopupWindow whose content is a ListView, so the list is read
        // from the application shadow.
        val editions = shadowOf(app).latestPopupWindow.contentView as ListView
        // Picks the one row whose item prints as the wanted edition; single throws if none or
        // several match. performItemClick with no view calls the list's item listener for that
        // position.
        editions.performItemClick(null, (0 until editions.adapter.count).single { editions.adapter.getItem(it).toString() == "Ouest" }, 0)
        Screens.idleUntil { "Edition Ouest du 11 avril" in Screens.texts(activity.window.decorView) }
    }
}
