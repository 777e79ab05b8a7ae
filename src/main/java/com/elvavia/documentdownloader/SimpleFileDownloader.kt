/*
 * Streams a 200 response body into the file at `localUrl`'s path in bounded reads and reports
 * progress. `processResponse` opens a buffered sink, calls `saveFile` and reports I/O or
 * out-of-memory errors as OTHER_EXCEPTION failures. `saveFile` records the headers, rejects a
 * zero-length body and copies until the source ends or `cancel()` sets `isCancelling`. It signals
 * finish only when progress reaches exactly 100. `deinit` clears `completion` and the file
 * reference.
 */
package com.elvavia.documentdownloader

import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import java.io.File
import java.io.IOException
import java.net.URL
import okhttp3.Headers
import okhttp3.Response
import okio.BufferedSink
import okio.buffer
import okio.sink

class SimpleFileDownloader(url: URL, downloadedFilePath: URL) : Request(url, downloadedFilePath) {
    /**
     * Set at the start of `saveFile`, so reading it before a response arrives throws.
     */
    lateinit var headers : Headers
        private set
    private var file : File? = null

    fun cancel() { isCancelling = true }

    override fun deinit() {
        completion = null
        file = null
        super.deinit()
    }

    override fun processResponse(response: Response) {
        this.file = File(this.localUrl!!.path)

        var sink: BufferedSink? = null

        try {
            sink = this.file!!.sink().buffer()

            this.saveFile(response, sink)

            // Closing inside the `try` lets a close failure reach the IOException handler. The
            // `finally` repeats the close for the other paths and discards its errors.
            sink.close()
        } catch (e:IOException) {
            completion?.callFailCompletion(
                    DownloaderError(DocumentDownloaderError.OTHER_EXCEPTION.name, e))
        } catch (e: OutOfMemoryError) {
            completion?.callFailCompletion(
                    DownloaderError(DocumentDownloaderError.OTHER_EXCEPTION.name, e.localizedMessage))
        } finally {
            try {
                sink?.close()
            } catch (e: IOException) {
            }
        }
    }

    @Throws(IOException::class, OutOfMemoryError::class)
    fun saveFile(response: Response, sink:BufferedSink) {
        this.headers = response.headers
        val body = response.body!!
        var progress = DownloaderProgress()
        progress.setContentLength(body.contentLength())

        // `contentLength()` is -1 when unknown, so only a declared empty body is rejected here.
        if (body.contentLength() == 0L) {
            val error = DownloaderError(DocumentDownloaderError.OTHER_EXCEPTION.name, "Response Boby null")
            completion?.callFailCompletion(error)
            return
        }

        val source = body.source()

        // Each read takes at most this many bytes.
        val DOWNLOAD_CHUNK_SIZE = 66560L
        var totalRead: Long = 0

        var read = source.read(sink.buffer, DOWNLOAD_CHUNK_SIZE)

        // `read` returns -1 at end of stream, which ends the loop.
        while (read > 0) {
            totalRead += read
            // Complete segments are written to the file as they fill, so memory use stays bounded.
            sink.emitCompleteSegments()
            read = source.read(sink.buffer, DOWNLOAD_CHUNK_SIZE)

            // Cancellation is checked after the next read, so one more chunk may land in the file,
            // and the partial file stays on disk.
            if (isCancelling) {
                completion?.callFailCompletion(
                        DownloaderError(
                                DocumentDownloaderError.CANCELLED.name,
                                "Download is Cancelled"))
                break
            } else {
                progress.setTotalRead(totalRead)
                if (progress.progress() <= 100) {
                    completion?.callProgressCompletion(progress)
                }
            }
        }

        // Flushing writes the remaining partial segment that `emitCompleteSegments` left buffered.
        sink.flush()
        source.buffer.readUnsafe()
        source.buffer.clear()
        source.close()

        // If `progress()` ends at any value but 100, as after a cancellation, no finish is
        // signalled here.
        if (progress.progress() == 100) {
            completion?.callFinishCompletion()
        }
    }

    override fun getRequest(url:URL) : okhttp3.Request{
        return okhttp3.Request.Builder()
                .url(url)
                .build()
    }

}
