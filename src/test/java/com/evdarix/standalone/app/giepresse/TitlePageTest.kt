package com.evdarix.standalone.app.giepresse

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import fr.epresse.android.R
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J08: the title page of an issue, for a signed-in subscriber. */
@RunWith(RobolectricTestRunner::class)
class TitlePageTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        KioskServer.ensureStarted()
        SignIn.asUser("alice@example.org", "alice-secret")
    }

    private fun openTitle(extras: Intent.() -> Unit) = Robolectric.buildActivity(TitleActivity::class.java,
        Intent(app, TitleActivity::class.java).putExtra("titleIdentifier", 10).putExtra("issueId", 1001).apply(extras)).setup().get()

    @Test
    fun showsTheIssueOfTheTitle() {
        val activity = openTitle {}
        Screens.idleUntil { "Le Quotidien du Matin du 10 avril" in Screens.texts(activity.window.decorView) }
        assertTrue(Screens.texts(activity.window.decorView).toString(), "Le budget vote" in Screens.texts(activity.window.decorView))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Screens.idleUntil { "Numéros précédents" in Screens.texts(activity.window.decorView) }
    }
}
