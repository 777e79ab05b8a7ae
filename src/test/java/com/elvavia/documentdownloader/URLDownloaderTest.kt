/*
 * Drives URLDownloader against a loopback HTTP server: one path serves 200,000 patterned bytes,
 * the other answers 404 with no body. The helper records every state passed to the completion
 * callback and waits for a terminal one, so a test can check both the final state and the states
 * on the way. A success must report IN_DOWNLOADING, reach progress 100 and write the exact bytes;
 * a 404 must end IN_ERROR with SERVER_CODE_ERROR, carry the HTTP code and leave no file.
 */
package com.elvavia.documentdownloader

import fr.epresse.android.AppTest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class URLDownloaderTest : AppTest() {

    /**
     * Values cycle every 251 bytes, so a chunk written at a power-of-two offset from its place
     * would not compare equal.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/files/issue.pdf") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        // A length of -1 tells the server there is no response body.
        createContext("/files/gone.pdf") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        start()
    }
    private val target = File(RuntimeEnvironment.getApplication().filesDir, "issue.pdf")

    @After
    fun stop() = server.stop(0)

    private fun download(path: String): Pair<URLDownloader, List<DocumentDownloader.State>> {
        val done = CountDownLatch(1)
        val states = mutableListOf<DocumentDownloader.State>()
        val downloader = URLDownloader(target.toURI().toURL())
        // The URL is set after construction; the constructor takes only the target file.
        downloader.url = URL("http://127.0.0.1:${server.address.port}$path")
        downloader.setDownloadProgressCompletion(object : DocumentDownloaderCompletion {
            override fun downloadProgressCompletion(downloader: DocumentDownloader) {
                states += downloader.state
                if (downloader.state == DocumentDownloader.State.HAS_BEEN_DOWNLOADED ||
                    downloader.state == DocumentDownloader.State.IN_ERROR) done.countDown()
            }
        })
        assertTrue(downloader.start())
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return downloader to states
    }

    @Test
    fun downloadsTheFileReportingProgress() {
        val (downloader, states) = download("/files/issue.pdf")
        assertEquals(DocumentDownloader.State.HAS_BEEN_DOWNLOADED, downloader.state)
        assertTrue(states.contains(DocumentDownloader.State.IN_DOWNLOADING))
        assertEquals(100, downloader.progress!!.progress())
        assertArrayEquals(body, target.readBytes())
    }

    @Test
    fun serverErrorIsReportedAndNoFileKept() {
        val (downloader, _) = download("/files/gone.pdf")
        assertEquals(DocumentDownloader.State.IN_ERROR, downloader.state)
        assertEquals(DownloaderError.DocumentDownloaderError.SERVER_CODE_ERROR, downloader.error!!.downloaderErrorCode())
        assertEquals(404, downloader.error!!.httpError())
        assertFalse(target.exists())
    }
}
