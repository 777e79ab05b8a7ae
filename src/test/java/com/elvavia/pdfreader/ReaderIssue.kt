package com.elvavia.pdfreader

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.elvavia.adeliverycore.IssueFiles
import com.elvavia.adeliverycore.JNICore
import com.elvavia.pdfreader.delegate.ReaderDelegate
import com.evdarix.standalone.app.giepresse.EpresseApplication
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test side of an issue as the reader gets it: a 3-page PDF with text and its article contents, packed and
 * scrambled the way the server sends an issue (IssueFiles), activated with this device's DRM block, then the
 * reader started as the app starts it (a plain intent; the delegate handed over when the activity is created).
 */
object ReaderIssue {
    val pageTexts = listOf("Edition du matin", "Le port de Marseille accueille les voiliers", "Meteo et programmes")
    val toc = """{"entities":[
        {"id":"7","title":"Les voiliers","section":"Region","creator":"A. Martin","type":"article","pdfPages":[1,2]},
        {"id":"8","title":"Le temps qu'il fera","section":"Meteo","creator":"B. Roux","type":"article","pdfPages":[3]}],
        "bonus":[]}""".toByteArray()

    fun pdf(): ByteArray {
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pageTexts.indices.joinToString(" ") { "${3 + 2 * it} 0 R" }}] /Count ${pageTexts.size} >>")
        pageTexts.forEachIndexed { i, text ->
            val content = "BT /F1 18 Tf 72 720 Td ($text) Tj ET"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents ${4 + 2 * i} 0 R >>"
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
        }
        val out = StringBuilder("%PDF-1.4\n")
        objects.forEachIndexed { i, body -> out.append("${i + 1} 0 obj\n$body\nendobj\n") }
        return out.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** An activated issue file in dir, for the device id that the app's start stored. */
    fun activated(dir: File, uid: String): File {
        val file = File(dir, "$uid.dly").apply {
            writeBytes(IssueFiles.zip(
                "dly.txt" to "uid=$uid\ntitle=Le Quotidien\nscrambling=103\nltr=1\nsummary=1\nkeycheck=${IssueFiles.hex(IssueFiles.sha256(IssueFiles.contentKey))}\n".toByteArray(),
                "document.pdf" to IssueFiles.stream(IssueFiles.contentKey, uid.toByteArray(), pdf()),
                "xmlcontentv3.dat" to IssueFiles.zip("toc.json" to toc, "Images/photo.jpg" to IssueFiles.image,
                    "Entities/Entity7.xml" to "<entity><title>Les voiliers</title><p>Le port accueille les voiliers.</p></entity>".toByteArray(),
                    "Entities/Entity8.xml" to "<entity><title>Le temps</title><p>Soleil.</p></entity>".toByteArray())))
        }
        val block = IssueFiles.drmBlock(uid, JNICore.getDeviceSignature())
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
        EpresseApplication.readerLifecycleCallback.ePresseReaderDelegate = delegate
    }

    /** Starts the reader with the app's intent and lets the loading screen's time pass. */
    fun open(app: Application): ActivityController<ReaderActivity> {
        val intent = Intent(app, ReaderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().also { idle() }
    }

    fun idle(duration: Duration = Duration.ofSeconds(3)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** The texts of the visible text views under root. */
    fun texts(root: View): List<String> = fr.epresse.android.kiosk.Screens.texts(root)
}
