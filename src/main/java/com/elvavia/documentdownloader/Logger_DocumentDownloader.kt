/*
 * Tracks each document's current download step in the shared map `DownloaderLogger.documents` and
 * reports download outcomes through `Logger`. Both `context` functions derive a document id, then
 * call `setDwlState`, which updates the map under a lock and republishes it whole under
 * "IN_DOWNLOADING". The id is `dlyInfo.id` for a `DlyDownloader`; otherwise it is the last path
 * segment of a URL. The one-argument `context` first sends an analytics event built by
 * `analyticsData`, then maps the downloader's state to a step, or to removal of the entry. In the
 * error state, it also sends the error's exception.
 */
package com.elvavia.documentdownloader

import android.util.Log
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger
import java.net.URL

fun Logger.Companion.setDwlState(docId: String, step:DownloaderLogger.Step?) {
    // This unlocked check skips work when the stored step already matches. A null step on an
    // absent id compares equal (null == null), so removing a missing document republishes nothing.
    // Writes happen only inside the `synchronized` block.
    if (DownloaderLogger.documents[docId] != step?.name) {
        synchronized(DownloaderLogger.documents) {
            if (step != null) {
                DownloaderLogger.documents.put(docId, step.name)
            } else {
                DownloaderLogger.documents.remove(docId)
            }
            // After every change, the whole map's string form is pushed, not just the changed
            // entry.
            define("${DownloaderLogger.documents}", "IN_DOWNLOADING")
        }
    }
}

fun context(downloader:DocumentDownloader, step:DownloaderLogger.Step?) {
    val id = when (downloader) {
        is DlyDownloader -> downloader.dlyInfo.id
        is URLDownloader -> getLastPathComponent(downloader.url)
        else             -> getLastPathComponent(downloader.downloadedFilePath)
    }

    Logger.setDwlState(id, step)
}

fun getLastPathComponent(url:URL?):String {
    url ?: return ""
    return url.file.let {
        val lastSlashIndex = it.lastIndexOf('/')
        it.substring(lastSlashIndex + 1)
    }
}

fun context(downloader:DocumentDownloader) {
    val analytics = Logger
    // Analytics go out before the step map is touched, and for every state, including the ones
    // ignored below.
    analytics.analyticsData(downloader)

    val id = when (downloader) {
        is DlyDownloader -> downloader.dlyInfo.id
        is URLDownloader -> getLastPathComponent(downloader.url)
        else             -> getLastPathComponent(downloader.downloadedFilePath)
    }
    // Starting maps to GET_DWL_INFO and downloading to DWL_FILE. Finished and failed documents
    // leave the map.
    when (downloader.state) {
        DocumentDownloader.State.NO_DOWNLOADING       -> analytics.setDwlState(id, DownloaderLogger.Step.GET_DWL_INFO)
        DocumentDownloader.State.IN_DOWNLOADING       -> analytics.setDwlState(id, DownloaderLogger.Step.DWL_FILE)
        DocumentDownloader.State.HAS_BEEN_DOWNLOADED  -> analytics.setDwlState(id, null)
        DocumentDownloader.State.IN_ERROR             -> {
            if (downloader.error?.originalException != null) {
                analytics.send(downloader.error?.originalException!!)
            } else {
                // A cancellation without an exception is expected, so only other exception-less
                // errors are logged.
                if (DocumentDownloaderError.CANCELLED.name != downloader.error?.message) {
                    analytics.log(Log.ERROR, "Downloader state in error but no exception object")
                }
            }
            analytics.setDwlState(id, null)
        }
        else                                          -> Unit
    }
}

/**
 * Only `DlyDownloader` instances produce events. An event carries category "kiosk", an action
 * string, a name and, for some errors, a numeric value.
 */
fun Logger.Companion.analyticsData(downloader: DocumentDownloader) {
    if (downloader !is DlyDownloader) return

    // For example, a LogisticienDocument with id "42" and an offer whose `toInt()` is 3 gives the
    // action "download++42++3".
    var event = when (downloader.dlyInfo.type) {
        DocumentInformationType.LogisticienDocument -> "download++" + downloader.dlyInfo.id
        DocumentInformationType.PhenixIssue -> "download_phenix++" + downloader.dlyInfo.id
        DocumentInformationType.LogisticienDlyDocument -> "download++" + downloader.dlyInfo.id
    }
    downloader.offer?.let {
        event = event + "++" + it.toInt()
    }
    var dic = HashMap<String, String>()
    dic[DataKey.CATEGORY.name] = "kiosk"
    dic[DataKey.ACTION.name] = event

    var validationEvent: String
    // States other than these three, such as IN_DOWNLOADING, return before anything is sent.
    when (downloader.state) {
        DocumentDownloader.State.NO_DOWNLOADING -> validationEvent = "launched"
        DocumentDownloader.State.HAS_BEEN_DOWNLOADED -> {
            validationEvent = "success"
        }
        DocumentDownloader.State.IN_ERROR -> {
            (when (downloader.error?.downloaderErrorCode()) {
                DocumentDownloaderError.SERVER_CODE_ERROR -> downloader.error?.httpError() ?: 0
                DocumentDownloaderError.DRM_ERROR         -> 1040
                DocumentDownloaderError.OTHER_EXCEPTION   -> 1050
                DocumentDownloaderError.BAD_MD5           -> 1030
                else                   -> null
            })?.let {
                dic[DataKey.VALUE.name] = it.toString()
            }
            // Cancellation is reported as "aborted", and every other error as "errorMsg".
            validationEvent = if (downloader.error?.downloaderErrorCode() == DocumentDownloaderError.CANCELLED) {
                "aborted"
            } else {
                "errorMsg"
            }
        }
        else -> return
    }

    dic[DataKey.NAME.name] = validationEvent

    Log.d("${javaClass.name}", "Debug ANALYTIC DATA : " + dic)

    // Sending analytics
    Logger.sendData(dic)

    // Clearing
    dic.clear()
}
