package com.evdarix.standalone.app.giepresse

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opens a screen as the system does, following the app's own first-launch redirection: the screen sends the user to
 * the splash screen, which loads the configuration and then hands back the calling intent.
 */
object Screens {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), type)): T {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        val next = app.peekNextStartedActivity()
        if (next?.component?.className != EpresseSplashScreenActivity::class.java.name) {
            return screen
        }
        app.nextStartedActivity
        Robolectric.buildActivity(EpresseSplashScreenActivity::class.java, next).setup()
        for (round in 0 until 100) {
            if (app.peekNextStartedActivity() != null) break
            Thread.sleep(100)
            idle()
        }
        return Robolectric.buildActivity(type, app.nextStartedActivity).setup().get().also { idle() }
    }

    /** The next screen that the app started, opened. */
    fun <T : Activity> next(type: Class<T>): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
    }
}
