/*
 * Checks how DownloaderError maps a code name to a string resource: each code has a pinned
 * resource id and its localized message is that string, a server error appends its HTTP code to
 * the message, and an unknown name is refused with IllegalArgumentException.
 */
package com.elvavia.documentdownloader

import fr.epresse.android.AppTest
import android.content.Context
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloaderErrorTest : AppTest() {

    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun eachErrorCarriesItsPinnedString() {
        val ids = mapOf(
            DocumentDownloaderError.DRM_ERROR to 0x7f100002,
            DocumentDownloaderError.BAD_MD5 to 0x7f100003,
            DocumentDownloaderError.CANCELLED to 0x7f100004,
            DocumentDownloaderError.OTHER_EXCEPTION to 0x7f100006)
        // The code is passed by name and read back as the enum, so the name must round-trip.
        ids.forEach { (code, id) ->
            val error = DownloaderError(code.name, "info")
            assertEquals(code, error.downloaderErrorCode())
            assertEquals(id, error.resId)
            assertEquals(context.getString(id), error.localizedMessage)
        }
        // This id is left out of the map above; only its text is pinned.
        assertEquals("Le téléchargement a échoué.", context.getString(0x7f100005))
    }

    @Test
    fun serverErrorAddsTheHttpCode() {
        val error = DownloaderError(DocumentDownloaderError.SERVER_CODE_ERROR.name, "Response : gone", 410)
        assertEquals(0x7f100007, error.resId)
        assertEquals(410, error.httpError())
        // The message is the resource string followed by the HTTP code, here 410.
        assertEquals("Le serveur a refusé le téléchargement : 410", error.localizedMessage)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownCodeIsRefused() {
        DownloaderError("NOT_A_CODE", "info").resId
    }
}
