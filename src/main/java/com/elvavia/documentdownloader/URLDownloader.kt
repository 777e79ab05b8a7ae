/*
 * Downloads the resource at url into downloadedFilePath as the only step in the DocumentDownloader
 * sequence. The step sets the state to downloading, builds a SimpleFileDownloader and turns its
 * finish, failure and progress callbacks into actionFinish, actionFailed and actionProgress calls
 * with the matching State. After a successful finish the downloader is deinitialised and dropped
 * through clearAttributes.
 */
package com.elvavia.documentdownloader

import java.net.URL

class URLDownloader(downloadedFilePath: URL) :
    DocumentDownloader(downloadedFilePath) {
    /**
     * Must be assigned before downloadSequence runs; reading it unset throws
     * UninitializedPropertyAccessException when the SimpleFileDownloader is built.
     */
    lateinit var url: URL
    override fun defineOrderingDownloadSequence() {
        orderingDownloadClosure.add(URLDownloadFile())
    }

    override fun clearAttributes() {
        simpleFileDownloader?.deinit()
        simpleFileDownloader = null
    }

    inner class URLDownloadFile :
        DocumentDownloaderSequence {
        override fun downloadSequence() {
            state = State.IN_DOWNLOADING
            simpleFileDownloader = SimpleFileDownloader(url, downloadedFilePath)
            simpleFileDownloader!!.completion =
                object : Request.RequestCallCompletion {
                    override fun callFinishCompletion() {
                        // The finish is reported first and only then is the downloader cleared, so
                        // the finish handling still runs while simpleFileDownloader is set.
                        actionFinish(State.HAS_BEEN_DOWNLOADED)
                        clearAttributes()
                    }

                    override fun callFailCompletion(error: DownloaderError) {
                        actionFailed(State.IN_ERROR, error)
                    }

                    override fun callProgressCompletion(progress: DownloaderProgress) {
                        actionProgress(State.IN_DOWNLOADING, progress)
                    }
                }
            if (simpleFileDownloader != null) {
                simpleFileDownloader!!.start()
            }
            context(this@URLDownloader)
        }
    }
}
