package fr.epresse.android.kiosk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import fr.epresse.android.server.KioskServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

/** Starts screens as the app does, against the replacement server, and reads what they show. */
object Screens {

    fun <T : Activity> open(intent: Intent): T {
        KioskServer.ensureStarted()
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
            .setup().visible().get()
        settle()
        return activity
    }

    /** The splash, then each screen it opens, up to the main screen. */
    fun main(): MainActivity {
        val application = RuntimeEnvironment.getApplication()
        var activity: Activity = open(Intent(application, EpresseSplashScreenActivity::class.java))
        while (activity !is MainActivity) {
            activity = open(Shadows.shadowOf(application).nextStartedActivity ?: throw AssertionError("stuck on $activity"))
        }
        return activity
    }

    fun settle() {
        repeat(30) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    fun texts(view: View, shown: MutableList<String> = mutableListOf()): List<String> {
        if (view.visibility == View.VISIBLE) {
            if (view is TextView) shown.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), shown)
        }
        return shown
    }

    fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
