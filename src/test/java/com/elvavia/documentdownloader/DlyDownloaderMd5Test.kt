/*
 * Checks the MD5 step of DlyDownloader on a local file: its hex digest equals one computed with
 * MessageDigest, a matching hash passes the check and a different one fails, and a missing file
 * hashes to an empty string.
 */
package com.elvavia.documentdownloader

import fr.epresse.android.AppTest
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DlyDownloaderMd5Test : AppTest() {

    @Test
    fun checksTheDownloadedFileAgainstItsMd5() {
        // Byte i is i cut to a byte, so the 70,000 bytes repeat every 256.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "42.dly").apply { writeBytes(ByteArray(70_000) { it.toByte() }) }
        val md5 = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // The downloader is never started here; its GetFile step is built and called directly.
        val downloader = DlyDownloader("42", DocumentInformationType.PhenixIssue, "token", DlyDownloader.Mode.SYNCHRONIZED,
            URL("http://127.0.0.1:9/api"), file.toURI().toURL())
        val step = downloader.GetFile()
        assertEquals(md5, step.md5(file))
        assertTrue(step.checkMD5(md5))
        assertFalse(step.checkMD5("0".repeat(32)))
        assertEquals("", step.md5(File(file.parentFile, "absent.dly")))
    }
}
