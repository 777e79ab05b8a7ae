package com.elvavia.pdfreader

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.elvavia.adeliverycore.JNICore
import com.elvavia.pdfreader.delegate.ReaderDelegate
import com.evdarix.standalone.app.giepresse.EpresseApplication
import fr.epresse.android.Screens
import fr.epresse.android.server.IssueFiles
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Test side of an issue as the reader gets it: a 3-page PDF with text and its article contents, packed and
 * scrambled by the server's IssueFiles, activated with this device's DRM block, then the
 * reader started as the app starts it (a plain intent; the delegate handed over when the activity is created).
 */
object ReaderIssue {
    /**
     * Text of pages 1 to 3. The second page's text matches the "Les voiliers" article.
     */
    val pageTexts = listOf("Edition du matin", "Le port de Marseille accueille les voiliers", "Meteo et programmes")
    /**
     * A 2×2 PNG; the article test compares these bytes exactly.
     */
    val image: ByteArray = IssueFiles.png(2, 2, 0x336699)

    /** An activated issue file in dir, for the device id that the app's start stored. */
    fun activated(dir: File, uid: String): File {
        // Entity 7 covers pages 1 and 2, and entity 8 covers page 3. The reader tests rely on
        // these ids and pages.
        val toc = mapOf("bonus" to listOf<Any>(), "entities" to listOf(
            mapOf("id" to "7", "title" to "Les voiliers", "section" to "Region", "creator" to "A. Martin", "type" to "article", "pdfPages" to listOf(1, 2)),
            mapOf("id" to "8", "title" to "Le temps qu'il fera", "section" to "Meteo", "creator" to "B. Roux", "type" to "article", "pdfPages" to listOf(3))))
        val archive = IssueFiles.archive(mapOf("uid" to uid, "title" to "Le Quotidien", "scrambling" to 103, "ltr" to 1, "summary" to 1),
            IssueFiles.pdf(pageTexts), listOf(), toc, mapOf("Images/photo.jpg" to image,
                "Entities/Entity7.xml" to "<entity><title>Les voiliers</title><p>Le port accueille les voiliers.</p></entity>".toByteArray(),
                "Entities/Entity8.xml" to "<entity><title>Le temps</title><p>Soleil.</p></entity>".toByteArray()),
            ByteArray(16) { (it * 7 + 3).toByte() })
        val file = File(dir, "$uid.dly").apply { writeBytes(archive.bytes) }
        // the downloader drops the block's 16-byte header before it applies it
        val block = IssueFiles.drmBlock(archive, JNICore.getDeviceSignature()).let { it.copyOfRange(16, it.size) }
        // Fails during setup, not later when the reader opens, if the block does not fit this
        // device.
        check(JNICore.applyDRMblock(file.path, block, block.size, dir.path)) { "DRM block refused" }
        return file
    }

    /** The host's delegate: the issue file and its title; it keeps what the reader shares. */
    class Delegate(private val file: File) : ReaderDelegate {
        val sharedMaps = mutableListOf<Map<String, String>>()
        var exited = false
        override fun fileUrl(): Uri = Uri.fromFile(file)
        override fun documentTitle() = "Le Quotidien"
        override fun exitReader() { exited = true }
        override fun shared(map: Map<String, String>) { sharedMaps += map }
    }

    /** Hands the delegate to the app's reader callback, as the app's PreReaderActivity does before it starts the reader. */
    fun handOver(app: Application, delegate: ReaderDelegate) {
        // Must happen before open(): the reader takes its delegate from this callback when it is
        // created.
        EpresseApplication.readerLifecycleCallback.ePresseReaderDelegate = delegate
    }

    /** Starts the reader with the app's intent and lets the loading screen's time pass. */
    fun open(app: Application): ActivityController<ReaderActivity> {
        // NEW_TASK because the activity is started from the application context, not from an
        // activity.
        val intent = Intent(app, ReaderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The 3000 ms idle lets the loading screen's time pass before the reader is used.
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().also { Screens.idle(3000) }
    }
}
