/*
 * Runs DlyDownloader end to end against an in-process HTTP server on a loopback port. The server
 * decodes the download-info request, serves the scrambled issue with an optional Content-MD5
 * header, and answers the DRM request with a block built for the device signature it receives. The
 * info and DRM handlers each append a line to seen, so the tests can check which of those requests
 * arrived and in what order. The success test then opens the written file through JNICore, and the
 * failure test shows that a wrong or absent MD5 stops the flow before the DRM call and removes the
 * file.
 */
package com.elvavia.documentdownloader

import fr.epresse.android.AppTest
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.epresse.android.server.IssueFiles
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** get-download-info, the issue file with its MD5, then the DRM block, from a loopback server. */
@RunWith(RobolectricTestRunner::class)
class DlyDownloaderTest : AppTest() {

    /**
     * The archive is built once per test instance, and both the served bytes and the DRM block
     * come from it, so the block matches the file.
     */
    private val archive = IssueFiles.archive(mapOf("uid" to "issue-42", "title" to "Le Quotidien", "scrambling" to 103, "ltr" to 1, "summary" to 2),
        IssueFiles.pdf(listOf("Une")), listOf(), mapOf("entities" to listOf<Any>(), "bonus" to listOf<Any>()), mapOf(), ByteArray(16) { it.toByte() })
    private val issue = archive.bytes
    /**
     * Lowercase hex MD5 of the served bytes; a test may set it to a wrong value or to null, and
     * the file handler then sends that value or leaves the header out.
     */
    private var md5: String? = MessageDigest.getInstance("MD5").digest(issue).joinToString("") { "%02x".format(it) }
    private val seen = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port; base() reads it back, so the URLs in the info reply
     * point to this server.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/sla/download/get-download-info") { ex ->
            val inner = JSONObject(IssueFiles.decodeJdly(JSONObject(read(ex)).getString("crypt_value")))
            seen += "info ${ex.requestHeaders.getFirst("x-user-token")} ${inner.getInt("issue_id")} ${inner.getString("mode")}"
            reply(ex, """{"dwnl_file_url":["${base()}/files/42.dly"],"dwnl_drm_url":["${base()}/drm"],"drm_token":"t-42"}""".toByteArray())
        }
        createContext("/files/42.dly") { ex -> md5?.let { ex.responseHeaders.add("Content-MD5", it) }; reply(ex, issue) }
        createContext("/drm") { ex ->
            val body = JSONObject(read(ex))
            val device = JSONObject(IssueFiles.decodeJdly(body.getJSONObject("crypted_infos").getString("value")))
            // The DRM request carries the drm_token from the info reply and the preferred
            // scrambling, both logged as sent.
            seen += "drm ${body.getString("drm_token")} ${body.getString("scrambling_prefered")}"
            reply(ex, IssueFiles.drmBlock(archive, device.getString("sgn")))
        }
        start()
    }
    private val target = File(RuntimeEnvironment.getApplication().filesDir, "42.dly")

    private fun base() = "http://127.0.0.1:${server.address.port}"
    private fun read(ex: HttpExchange) = ex.requestBody.use { String(it.readBytes()) }
    /**
     * The length is given before the body, so exactly bytes.size bytes must follow.
     */
    private fun reply(ex: HttpExchange, bytes: ByteArray) {
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @After
    fun stop() = server.stop(0)

    private fun download(): DlyDownloader {
        // The download runs asynchronously, so the latch is released on the first terminal state,
        // success or error; other states reported to the callback are ignored.
        val done = CountDownLatch(1)
        val downloader = DlyDownloader("42", DocumentInformationType.PhenixIssue, "user-token",
            DlyDownloader.Mode.SYNCHRONIZED, URL("${base()}/api"), target.toURI().toURL())
        downloader.setDownloadProgressCompletion(object : DocumentDownloaderCompletion {
            override fun downloadProgressCompletion(downloader: DocumentDownloader) {
                if (downloader.state == DocumentDownloader.State.HAS_BEEN_DOWNLOADED ||
                    downloader.state == DocumentDownloader.State.IN_ERROR) done.countDown()
            }
        })
        assertTrue(downloader.start())
        // The 20-second limit keeps a stalled download from hanging the run; a timeout fails the
        // assertion.
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return downloader
    }

    @Test
    fun downloadsAndActivatesAnIssueForThisDevice() {
        val downloader = download()
        assertEquals(DocumentDownloader.State.HAS_BEEN_DOWNLOADED, downloader.state)
        // The info request carried the user token, issue 42 and mode user, and the DRM request the
        // token t-42 from the info reply; the file fetch in between is not logged.
        assertEquals(listOf("info user-token 42 user", "drm t-42 1.3"), seen)
        // A full open that returns DOCOPEN_OK shows the written and activated file is usable.
        val handle = JNICore.openArchive(target.path, JNICore.DlyArchiveOpenType.FULL)
        assertEquals(OpeningResult.DOCOPEN_OK.value, JNICore.openResult(handle))
        JNICore.closeArchive(handle)
    }

    @Test
    fun badOrMissingMd5IsReportedAndTheFileDropped() {
        // A wrong hash and an absent header must both end in BAD_MD5 with the file deleted; seen
        // then holds only the info line, so the DRM request is never sent.
        for (sent in listOf("0".repeat(32), null)) {
            md5 = sent
            seen.clear()
            val downloader = download()
            assertEquals(DocumentDownloader.State.IN_ERROR, downloader.state)
            assertEquals(DownloaderError.DocumentDownloaderError.BAD_MD5, downloader.error!!.downloaderErrorCode())
            assertFalse(target.exists())
            assertEquals(1, seen.size)
        }
    }
}
