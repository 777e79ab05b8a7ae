package com.elvavia.adeliverycore

import fr.epresse.android.AppTest
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JNICoreArchiveTest : AppTest() {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val cache get() = context.cacheDir.absolutePath
    private val uid = "issue-4711"

    private fun result(path: String): Int {
        val handle = JNICore.openArchive(path, JNICore.DlyArchiveOpenType.FULL)
        return JNICore.openResult(handle).also { JNICore.closeArchive(handle) }
    }

    @Test
    fun archiveOpensOnlyOnceTheBlockForThisDeviceIsApplied() {
        val file = IssueFiles.issue(context.filesDir, uid)
        assertEquals(OpeningResult.DOCOPEN_MUSTUNLOCK.value, result(file.path))

        val block = IssueFiles.drmBlock(uid, JNICore.getDeviceSignature())
        assertTrue(JNICore.applyDRMblock(file.path, block, block.size, cache))

        val handle = JNICore.openArchive(file.path, JNICore.DlyArchiveOpenType.FULL)
        assertEquals(OpeningResult.DOCOPEN_OK.value, JNICore.openResult(handle))
        assertEquals(uid, String(JNICore.getUid(handle)))
        assertTrue(JNICore.isUncrypt(handle))
        assertTrue(JNICore.getIsLeftToRight(handle))
        assertArrayEquals(IssueFiles.image, JNICore.getThumbNail(handle, 0))
        assertEquals(0, JNICore.getThumbNail(handle, 9).size)
        assertEquals(IssueFiles.pdf.size, JNICore.getFileSize(handle))
        assertArrayEquals(IssueFiles.pdf.copyOfRange(100, 164), JNICore.getFileReadBlock(handle, 100, 64))
        assertEquals(10, JNICore.getFileReadBlock(handle, IssueFiles.pdf.size - 10, 64).size)

        assertTrue(JNICore.getFile(handle, "xmlcontentv3.dat").isNotEmpty())
        val sub = JNICore.getZipSubFile(handle, "xmlcontentv3.dat")
        assertEquals(0, JNICore.zipSubFileOpen(sub))
        assertArrayEquals(IssueFiles.toc, JNICore.zipSubFileReadFile(sub, JNICore.zipSubFileGetFileIndex(sub, "toc.json")))
        assertArrayEquals(IssueFiles.image, JNICore.zipSubFileReadFile(sub, JNICore.zipSubFileGetFileIndex(sub, "/Images/photo.jpg")))
        assertEquals(-1, JNICore.zipSubFileGetFileIndex(sub, "index.xml"))
        assertEquals(0, JNICore.releaseSubFile(sub))
        JNICore.closeArchive(handle)
        assertEquals(OpeningResult.DOCOPEN_NULLFILE.value, JNICore.openResult(handle))
    }

    @Test
    fun blockForAnotherDeviceIsRefused() {
        val file = IssueFiles.issue(context.filesDir, uid)
        val other = IssueFiles.drmBlock(uid, "0".repeat(64))
        assertFalse(JNICore.applyDRMblock(file.path, other, other.size, cache))
        assertEquals(OpeningResult.DOCOPEN_MUSTUNLOCK.value, result(file.path))

        // activated here, then read where the device id is another one
        val block = IssueFiles.drmBlock(uid, JNICore.getDeviceSignature())
        assertTrue(JNICore.applyDRMblock(file.path, block, block.size, cache))
        JNICore.saveValueIntoPreferenceManager("UniqueLocalDeviceIdentifier", "device-B")
        assertEquals(OpeningResult.DOCOPEN_USB_ONWRONGKEY.value, result(file.path))
    }

    @Test
    fun missingOrDamagedFileDoesNotOpen() {
        assertEquals(OpeningResult.DOCOPEN_NOFILE.value, result("/Data/filenotExiste.dly"))
        val bad = context.filesDir.resolve("bad.dly").apply { writeText("not an archive") }
        assertEquals(OpeningResult.DOCOPEN_CORRUPTED.value, result(bad.path))
        assertEquals(OpeningResult.DOCOPEN_NULLFILE.value, JNICore.openResult(0))
    }
}
