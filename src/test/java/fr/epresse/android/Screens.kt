package fr.epresse.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import fr.epresse.android.server.KioskServer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts screens as the app and the system do, against the replacement server, waits for them and reads what they show. */
object Screens {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The screen of intent, shown, once it has loaded. */
    fun <T : Activity> open(intent: Intent): T {
        KioskServer.ensureStarted()
        // The class comes from the intent's component, which must be set; a wrong T fails only
        // where the result is used.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
            .setup().visible().get()
        // Settles rather than idles, because the screen loads on other threads that need real
        // time.
        settle()
        return activity
    }

    /**
     * Opens a screen as the system does, following the app's own first-launch redirection: the screen sends the user
     * to the splash screen, which loads the configuration and then hands back the calling intent.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T {
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        // Peeks rather than takes, so that if the screen did not redirect, its started intent
        // stays for the caller.
        val next = shadowOf(app).peekNextStartedActivity()
        if (next?.component?.className != EpresseSplashScreenActivity::class.java.name) {
            return screen
        }
        // Consumes the splash intent so the next reader of started activities does not see it.
        shadowOf(app).nextStartedActivity
        // The first instance redirected and is left behind; a new one is built from the intent the
        // splash hands back.
        return Robolectric.buildActivity(type, splash(next)).setup().get().also { idle() }
    }

    /** The next screen that the app started, opened. */
    fun <T : Activity> next(type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(app).nextStartedActivity).setup().get().also { idle() }

    /** Runs the splash on intent and gives the intent of the screen that it then opens. */
    fun splash(intent: Intent = Intent(app, EpresseSplashScreenActivity::class.java)): Intent {
        KioskServer.ensureStarted()
        Robolectric.buildActivity(EpresseSplashScreenActivity::class.java, intent).setup()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** The splash, then the main screen that it opens. */
    fun main(): MainActivity = open(splash())

    /** Runs the main looper's tasks that are due once its clock has moved on by millis. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets the app's threads and the main looper run for 3 s. */
    fun settle() {
        // 30 rounds of 100 ms, 3 s in all, letting background threads post before each looper
        // pass.
        repeat(30) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Lets the main looper and the app's threads run until done holds (at most 30 s). */
    fun idleUntil(done: () -> Boolean) {
        // A wall-clock deadline, since the looper's clock moves only through idle and cannot bound
        // a real wait.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            // Each round moves the looper's clock by 50 ms while real time passes 50 ms, keeping
            // the two roughly in step.
            idle(50)
        }
    }

    /** The texts shown under view, in order. */
    fun texts(view: View, shown: MutableList<String> = mutableListOf()): List<String> {
        // Only VISIBLE views count; a GONE or INVISIBLE parent hides everything below it.
        if (view.visibility == View.VISIBLE) {
            if (view is TextView) shown.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), shown)
        }
        return shown
    }

    /**
     * The first TextView found depth first whose text equals text exactly; unlike texts,
     * visibility is not checked.
     */
    fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
