package com.elvavia.adeliverycore

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Test side of the issue file and DRM block format (stubs/native/anDeliveryCore.c says it in full):
 * makes them the way the server does.
 */
object IssueFiles {
    val contentKey = ByteArray(16) { (it * 7 + 3).toByte() }
    val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".repeat(40).toByteArray()
    val toc = """{"entities":[{"id":"7","title":"Une","section":"A la une","pdfPages":[1]}],"bonus":[]}""".toByteArray()
    val image = byteArrayOf(1, 2, 3, 4)

    fun sha256(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }

    /** data XOR SHA-256(key || nonce || be32(i)) blocks */
    fun stream(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray = ByteArray(data.size) { i ->
        val n = i / 32
        val block = sha256(key, nonce, byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()))
        (data[i].toInt() xor block[i % 32].toInt()).toByte()
    }

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() } }
    }.toByteArray()

    fun issue(dir: File, uid: String): File = File(dir, "$uid.dly").apply {
        writeBytes(zip(
            "dly.txt" to "uid=$uid\ntitle=Le Quotidien\nscrambling=103\nltr=1\nsummary=2\nkeycheck=${hex(sha256(contentKey))}\n".toByteArray(),
            "document.pdf" to stream(contentKey, uid.toByteArray(), pdf),
            "thumbs/0.jpg" to image,
            "xmlcontentv3.dat" to zip("toc.json" to toc, "Images/photo.jpg" to image)))
    }

    /** the server's reading of an encryptJdly token */
    fun openJdly(token: String): String {
        val raw = java.util.Base64.getDecoder().decode(token)
        return String(stream(sha256("anDeliveryCore-jdly-v1".toByteArray()), raw.copyOf(16), raw.copyOfRange(16, raw.size)))
    }

    fun drmBlock(uid: String, signature: String): ByteArray {
        val mask = sha256("dly-drm-v1:$signature".toByteArray())
        val wrapped = ByteArray(16) { (contentKey[it].toInt() xor mask[it].toInt()).toByte() }
        return "uid=$uid\nsgn=$signature\nkey=${hex(wrapped)}\n".toByteArray()
    }
}
