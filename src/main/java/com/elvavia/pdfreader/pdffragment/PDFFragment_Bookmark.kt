/*
 * Keeps page bookmarks as comma-separated rows of id, name and page index in one file that serves
 * every document, with a JPEG thumbnail per bookmark kept beside it. addBookmark puts a bookmark
 * into the shared list alldocumentsbookmark and into the document's bookmark provider, renders its
 * thumbnail, and then rewrites the whole file through saveBookMarks. loadBookMarks first moves a
 * file found in private storage to the path bookmarkFileUri returns, clears the provider, and
 * reads every row back into the shared list, but only rows carrying the current document's uid go
 * into the provider.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.net.toFile
import androidx.core.net.toUri
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.pspdfkit.analytics.AnalyticsClient
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.document.PdfDocument
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// todo: do not call Runblocking anymore
// add threading instead
fun PDFFragment.bookmarkFileUri(context: Context): Uri {
    // by default bookmark are written in private file storage
    val managedBookMarkFile = File(context.filesDir.path + "/" + BookMarkFile.BOOKMARK_CVS_FILE.value)
    // With no handleBookmarkUri the file lives in private storage; otherwise the same file name is
    // resolved under that URI's path.
    return if (handleBookmarkUri == null) {
        managedBookMarkFile.toUri()
    }
    else {
        // if a local URI exists it is used for all documents
        val bkFile = File(handleBookmarkUri!!.path + "/" + BookMarkFile.BOOKMARK_CVS_FILE.value )
        bkFile.toUri()
    }
}

fun PDFFragment.addBookmark(pageNumber: Int) {

    val document: PdfDocument? = weakFragPsPdf?.get()?.document
    document?.let {doc ->
        val bookmarkLabel = resources.getString(R.string.READER_PAGE)
        val bookmarkName  = "${bookmarkLabel} ${pageNumber}"
        // The id is the document uid plus the page, e.g. uid "abc" and page 3 give "abc_3";
        // addBookmarkFromRow later matches rows to a document by finding that uid in the id.
        val bookmarkId  = doc.uid + "_" + pageNumber.toString()
        val bookmark = Bookmark(bookmarkId,
            bookmarkName,
            pageNumber)

        // if this bookmark already exist
        if (doc.bookmarkProvider.bookmarks.firstOrNull { it.pageIndex == pageNumber } != null) {
            // When the provider already has a bookmark on this page, nothing else runs: no
            // analytics, no thumbnail and no save.
            return@let
        }

        // The contains check uses Bookmark equality, so an equal bookmark is not listed or written
        // twice.
        if (!alldocumentsbookmark.contains(bookmark)) {
            alldocumentsbookmark.add(bookmark)
        }

        doc.bookmarkProvider.addBookmark(bookmark)

        val pageLabel = doc.getPageLabel(pageNumber, true)
        val client: AnalyticsClient? = (activity as ReaderActivity).readerPdfAnalytics.get()
        // The event is sent only when the activity holds an analytics client, and it reports the
        // page label rather than the raw index.
        client?.let {
            val bundle = Bundle()
            bundle.putString("page", pageLabel)
            bundle.putString("action", "click_bookmark")
            it.onEvent("ADD_BOOKMARK", bundle)
        }
        // The thumbnail renders asynchronously, so saveBookMarks usually runs before the image is
        // on disk.
        exportThumb(doc, bookmark)
        saveBookMarks()
    }
}

/**
 * Removes the bookmark's thumbnail from the thumb folder under handleBookmarkUri, and does nothing
 * without a context or that URI.
 */
fun PDFFragment.deleteThumb(bookmark: Bookmark) {
    context?.let {ctx ->
        handleBookmarkUri?.let {uri ->
            val workFolderPath = uri.path + "/" +  BookMarkFile.THUMB_FOLDER.value
            val fileToDelete = File(workFolderPath + "/" + bookmark.uuid + BookMarkFile.THUMB_EXT.value)
            if (fileToDelete.exists()) {
                // The file is first renamed with the current time in milliseconds appended, and it
                // is deleted only if that rename succeeds.
                val file2Delete = File("${fileToDelete.absolutePath}${System.currentTimeMillis()}")

                if (fileToDelete.renameTo(file2Delete))
                    file2Delete.delete()
            }
        }
    }
}

/**
 * Runs only when both handleBookmarkUri and a context are set, since the thumbnail is stored under
 * that URI.
 */
fun PDFFragment.exportThumb(document: PdfDocument, bookmark: Bookmark) {
    handleBookmarkUri?.let { uri ->
        context?.let { ctx ->
            val size = document.getPageSize(bookmark.pageIndex!!)
            // The width is 128 scaled pixels, e.g. 256 px at a scaledDensity of 2, and the height
            // is the page height scaled by the same ratio.
            val thumbWidth  = (128 * resources.displayMetrics.scaledDensity).toInt()
            val thumbHeight = (size.height * (thumbWidth / size.width)).toInt()
            // The bitmap is delivered on the io scheduler and written under the bookmark's uuid.
            document.renderPageToBitmapAsync(ctx, bookmark.pageIndex!!, thumbWidth, thumbHeight)
                .observeOn(Schedulers.io())
                .subscribe { bitmap ->
                    writeThumb(bitmap, uri, bookmark.uuid)
                }
        }
    }
}
fun PDFFragment.loadBookMarks()  {

    val c = context ?: return

    // check first if there is an old version
    val file2Read = File(c.filesDir.path + "/" + BookMarkFile.BOOKMARK_CVS_FILE.value)
    val file = bookmarkFileUri(c).toFile()

    // A file left in private storage is moved to the current bookmark location; when no
    // handleBookmarkUri is set, both paths are the same.
    if (file2Read.exists()) {
        file2Read.renameTo(file)
    }

    // Without a file the provider keeps its bookmarks untouched.
    if (!file.exists())
        return

    val pdfDoc = weakFragPsPdf?.get()?.document
    pdfDoc ?: return

    // Delete all bookmark before reading file
    runBlocking {
        // Clearing first keeps the reloaded rows from doubling in the provider; the 200 ms delay
        // inside runBlocking blocks the calling thread.
        pdfDoc.bookmarkProvider.bookmarks.clear()

        delay(200)

        loadBookmarksFromFile(file, pdfDoc)
    }
}


/**
 * Rewrites the whole file from alldocumentsbookmark, so it must run after every change to that
 * list.
 */
fun PDFFragment.saveBookMarks() {

    val file = activity?.let{
        val bkm = bookmarkFileUri(it)
        val file2Delete = bkm.toFile()
        file2Delete.renameTo(File(bkm.path + "file2Delete"))
        file2Delete.delete()
        // and return new one
        val t2W = bookmarkFileUri(it).toFile()
        t2W
    }

    file ?: return

    // FileWriter creates the file or truncates it before rows are appended.
    val fileWriter = FileWriter(file)

    try {

        // Strips a leading run of hyphen-joined alphanumeric tokens that ends in "|", e.g.
        // "a1-b2|doc_3" is written as "doc_3".
        val regex = Regex("^([0-9a-zA-Z]+-)+[0-9a-zA-Z]+\\|")
        for (bk in alldocumentsbookmark) {
            fileWriter.append(regex.replace(bk.uuid,""))
            fileWriter.append(',')
            fileWriter.append(bk.name)
            fileWriter.append(',')
            fileWriter.append(bk.pageIndex.toString())
            fileWriter.append('\n')
        }

    }
    catch (e: IOException) {
        // On a write error the message is only logged, and the rows written so far stay in the
        // file.
        Logger.log(Log.ERROR, "Writing CSV error!")
    }
    finally {
        try {
            fileWriter.flush();
            fileWriter.close();
        }
        catch (e: IOException) {
            Logger.log(Log.ERROR, "Flushing/closing error!")
        }
    }
}

fun PDFFragment.loadBookmarksFromFile(file: File, pdfDoc: PdfDocument) {

    val fr = FileReader(file)
    val br = BufferedReader(fr)

    try {
        var line: String? = br.readLine()
        while (line != null) {
            // Each line is split on commas into id, name and page index, in the order
            // saveBookMarks writes them.
            addBookmarkFromRow(line.split(","), pdfDoc)
            line = br.readLine()
        }

    }
    catch (e: IOException) {
        Logger.log(Log.ERROR, "Reading CSV Error!")
    }
    finally {
        try {
            br.close();
        }
        catch (e: IOException) {
            Logger.log(Log.ERROR, "Closing fileReader Error!")
        }
    }
}

fun PDFFragment.addBookmarkFromRow(row: List<String>, pdfDoc: PdfDocument) {
    if (row.isNotEmpty()) {
        // A row needs at least three fields, and the third must parse as an integer.
        val bk = Bookmark(row[0], row[1], row[2].toInt())
        if (!alldocumentsbookmark.contains(bk)) {
            alldocumentsbookmark.add(bk)
        }
        // Every row joins the shared list, but only rows whose id contains this document's uid
        // reach its provider.
        if (bk.uuid.contains(pdfDoc.uid))
            pdfDoc.bookmarkProvider.addBookmark(bk)
    }
}

/**
 * Creates the thumb folder when it is missing and writes the bitmap as a JPEG at quality 100,
 * named after the bookmark id; an IOException is only printed.
 */
fun writeThumb(it: Bitmap,
               uri: Uri,
               bkId: String) {
    // write thumb to file
    val thumbFolderPath = uri.path + "/" +  BookMarkFile.THUMB_FOLDER.value
    val thumbFolder = File(thumbFolderPath)

    if (!thumbFolder.exists()) {
        thumbFolder.mkdirs()
    }

    val thumbFile = File(thumbFolder.path + "/" + bkId + BookMarkFile.THUMB_EXT.value)
    try {

        val outputStream = FileOutputStream(thumbFile)
        it.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream.flush()
        outputStream.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
