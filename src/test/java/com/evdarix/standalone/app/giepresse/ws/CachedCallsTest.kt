/*
 * Reads the favourite editions through the app's service wrapper, adds one on the server and shows
 * that the change appears only once the cache entries have been aged. The entries are aged by
 * rewriting their timestamps in the app's cache database directly, so the test needs no control of
 * the clock.
 */
package com.evdarix.standalone.app.giepresse.ws

import android.database.sqlite.SQLiteDatabase
import com.evdarix.standalone.app.giepresse.SignIn
import com.talvovel.droid4me.ws.WebServiceClient.CallException
import fr.epresse.android.AppTest
import fr.epresse.android.server.KioskServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The kiosk API's answers come from the cache within their retention and from the server after it. */
@RunWith(RobolectricTestRunner::class)
class CachedCallsTest : AppTest() {

    /**
     * Reduces the answer to the edition ids of the favourites, so that whole lists can be
     * compared.
     */
    private fun editions() = WebServicesWrapper.getEpresseServicesInstance().getFavouriteEditions(true).favourites.map { it.links.eneideEdition }

    @Test
    fun answersAreCachedForTheirRetentionAndErrorsReachTheAppAsCallExceptions() {
        KioskServer.ensureStarted()
        SignIn.asUser("alice@example.org", "alice-secret")
        val services = WebServicesWrapper.getEpresseServicesInstance()
        assertEquals(listOf(20), editions())

        services.addVersionToFavourite(10)
        assertEquals("within the hour of retention, the cached answer", listOf(20), editions())

        // An hour passes for the cached answers (the cache of EpresseApplication's persistence instance 2)
        SQLiteDatabase.openDatabase(File(RuntimeEnvironment.getApplication().cacheDir, "cache.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .use { it.execSQL("UPDATE data SET timestamp = timestamp - ?", arrayOf(3_600_001L)) }
        // The timestamps were moved back by 3 600 001 ms, one millisecond past an hour, so this
        // read misses the cache and edition 10 appears after 20.
        assertEquals("past it, the server's", listOf(20, 10), editions())

        // For an unknown favourite the server answers 404, which reaches the caller as a
        // CallException carrying that status.
        assertEquals(404, assertThrows(CallException::class.java) { services.deleteFavorite("999") }.statusCode)
    }
}
