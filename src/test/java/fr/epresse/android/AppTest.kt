package fr.epresse.android

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.Settings
import android.webkit.CookieSyncManager
import androidx.test.platform.app.InstrumentationRegistry
import com.evdarix.standalone.app.giepresse.service.DownloadService
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Base of the tests that run under the host, which does what the system does for the app: the Application starts
 * (lazily, robolectric.properties) once the device has the settings a device has (its Android id, a screen brightness,
 * free space on its storage)
 * and the app's bindService of its download service reaches that service, which the host creates as the system
 * would, and the cookie sync manager that a device's WebView sets up is there; Koin's context, which outlives the
 * Application in the test JVM, is stopped after each test.
 */
abstract class AppTest {

    @Before
    fun startTheApp() {
        // Forwards every message the app sends over its binding to a DownloadService that is
        // created on the first message.
        val toService = Messenger(object : Handler(Looper.getMainLooper()) {
            // Lazy, so that the service is built when first used, once the Application exists, not
            // when the test starts.
            val service by lazy {
                val intent = Intent(RuntimeEnvironment.getApplication(), DownloadService::class.java)
                Messenger(Robolectric.buildService(DownloadService::class.java, intent).create().get().onBind(intent))
            }

            override fun handleMessage(message: Message) {
                // The message is copied: the original is recycled once handleMessage returns, and
                // a message in use cannot be sent again.
                service.send(Message.obtain(message))
            }
        })
        // Makes bindService for this component name hand back toService's binder; the package must
        // match the app's.
        ReflectionHelpers.callInstanceMethod<Any>(Shadow.extract(InstrumentationRegistry.getInstrumentation()),
            "setComponentNameAndServiceForBindService",
            ClassParameter.from(ComponentName::class.java, ComponentName("fr.epresse.android", DownloadService::class.java.name)),
            ClassParameter.from(IBinder::class.java, toService.binder))
        val application = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        Settings.System.putInt(application.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        // 1,000,000 blocks with 500,000 free and 500,000 available, so the app sees room to
        // download into.
        ShadowStatFs.registerStats(application.getExternalFilesDir(null)!!, 1_000_000, 500_000, 500_000)
        CookieSyncManager.createInstance(application)
    }

    @After
    fun stopKoinOfThisProcess() {
        // Without this, the next test's Application could not start Koin again in the same JVM.
        stopKoin()
    }
}
