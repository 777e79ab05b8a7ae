package fr.epresse.android

import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.MainActivity
import fr.epresse.android.server.KioskServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** J01: the splash loads the configuration from the server and opens the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun splashOpensTheMainScreen() {
        KioskServer.ensureStarted()
        Robolectric.buildActivity(EpresseSplashScreenActivity::class.java).setup()
        repeat(20) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
    }
}
