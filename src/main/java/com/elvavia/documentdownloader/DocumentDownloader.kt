/*
 * Abstract base that runs a download as a queue of steps, which a subclass supplies in
 * defineOrderingDownloadSequence during construction. start creates progress and takes the first
 * step. Each step reports back through actionProgress, which notifies only, or actionFinish, which
 * notifies and advances. It can also call actionFailed, which empties the queue, clears
 * attributes, deletes the file and notifies. cancel sets a flag that the next advance turns into a
 * CANCELLED error, and the listener receives the whole downloader so it can read state, progress
 * and error.
 */
package com.elvavia.documentdownloader

import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import java.io.File
import java.net.URL
import org.json.JSONException

abstract class DocumentDownloader(val downloadedFilePath: URL) {

	companion object {
		/**
		 * Set or generate a local device id and return the encrypted device token.
		 * The identifier must not be longer than 255 characters and must not differ from the one already stored.
		 *
		 * @param deviceID [String]
		 * @return ENC_JDLY_CREDENTIALS
		 */
		@Throws(DeviceIdentifierException::class, JSONException::class)
		fun deviceToken(deviceID: String?): String {
			return JNICore.deviceToken(deviceID)
		}
	}

	enum class State {
		NO_DOWNLOADING,
		PREPARE_DOWNLOADING,
		IN_DOWNLOADING,
		CHECKING_VALIDITY,
		HAS_BEEN_DOWNLOADED,
		IN_ERROR    // Download cannot be continued
	}

	interface DocumentDownloaderSequence {
		fun downloadSequence()
	}

	/* ------------------------------------------------------------------------------
	 *        Parameters
	 * ------------------------------------------------------------------------------- */

	var state: State = State.NO_DOWNLOADING
	var progress: DownloaderProgress? = null
		private set
	var error: DownloaderError? = null
		private set
	private var downloadProgressCompletion: DocumentDownloaderCompletion? = null

	private var isCancelling = false
	/**
	 * Steps run front to back. The queue is emptied by removal as steps run, by failure, or by
	 * cancellation.
	 */
	internal val orderingDownloadClosure = mutableListOf<DocumentDownloaderSequence>()
	/**
	 * Set true when a step is taken and false only when nextDownloadSequence finds nothing more to
	 * run.
	 */
	private var isRunning: Boolean = false

	internal var simpleFileDownloader: SimpleFileDownloader? = null

	/**
	 * Runs during base-class construction, before subclass property initializers, so an override
	 * can rely only on base-class fields.
	 */
	init {
		defineOrderingDownloadSequence()
	}

	fun setDownloadProgressCompletion(downloadProgressCompletion: DocumentDownloaderCompletion?) {
		this.downloadProgressCompletion = downloadProgressCompletion
	}

	/* ------------------------------------------------------------------------------
	 *        Start
	 * ------------------------------------------------------------------------------- */

	open fun start(): Boolean {
		// Refuses a second start while steps run. It also refuses any start once the queue is used
		// up, since nothing here refills it.
		if (orderingDownloadClosure.isEmpty() || isRunning) {
			return false
		}
		progress = DownloaderProgress()
		nextDownloadSequence()
		return true
	}

	/* ------------------------------------------------------------------------------
	 *        Cancel
	 * ------------------------------------------------------------------------------- */

	fun cancel() {
		// nextDownloadSequence reads this flag, so a running step reaches its own end before
		// cancellation is reported.
		isCancelling = true
		simpleFileDownloader?.cancel()
		// With nothing running there is no next advance to notice the flag, so cancellation is
		// reported here at once.
		if (!isRunning) {
			orderingDownloadClosure.clear()
			hasBeenCancelled()
		}
	}

	fun hasBeenCancelled() {
		state = State.IN_ERROR
		error = DownloaderError(DownloaderError.DocumentDownloaderError.CANCELLED.name, "Has been cancelled")
		deleteFile()
		orderingDownloadClosure.clear()
		callCompletion()
	}

	/* ------------------------------------------------------------------------------
	 *        Sequence
	 * ------------------------------------------------------------------------------- */

	internal abstract fun defineOrderingDownloadSequence()

	internal fun nextDownloadSequence() {
		// Stops on an empty queue, on IN_ERROR set by actionFailed or hasBeenCancelled, or on a
		// pending cancel. Only the cancel case notifies the listener.
		if (orderingDownloadClosure.isEmpty() || state == State.IN_ERROR || isCancelling) {
			isRunning = false
			if (isCancelling) {
				hasBeenCancelled()
			}
			return
		}
		isRunning = true
		// The step is removed before it runs, so a step that calls actionFinish synchronously
		// moves on to the following step instead of repeating.
		val methodClosure = orderingDownloadClosure.removeAt(0)
		methodClosure.downloadSequence()
	}

	/* ------------------------------------------------------------------------------
	 *        Action for sequence
	 * ------------------------------------------------------------------------------- */

	fun callCompletion() {
		context(this)
		downloadProgressCompletion?.downloadProgressCompletion(this)
	}

	/**
	 * Normal end of a step: notify, then advance. A step that calls neither this nor actionFailed
	 * leaves the queue stalled.
	 */
	fun actionFinish(state: DocumentDownloader.State) {
		this.state = state
		callCompletion()
		nextDownloadSequence()
	}

	/**
	 * Notifies without advancing, so it can be called many times within one step.
	 */
	fun actionProgress(state: DocumentDownloader.State, downloaderprogress: DownloaderProgress) {
		this.state = state
		this.progress = downloaderprogress
		callCompletion()
	}

	fun actionFailed(state: DocumentDownloader.State, downloadererror: DownloaderError) {
		this.state = state
		this.error = downloadererror
		// Emptying the queue means no later step runs. nextDownloadSequence is not called here.
		orderingDownloadClosure.clear()
		clearAttributes()
		deleteFile()
		callCompletion()
	}

	/* ------------------------------------------------------------------------------
	 *        Utils
	 * ------------------------------------------------------------------------------- */

	/**
	 * This method deletes the file if it exists
	 */
	fun deleteFile() {
		// Uses only the path part of the URL. The file is renamed to its path plus the current
		// millis, for example doc.dly becomes doc.dly followed by those digits, and then deleted.
		// If the rename fails, the file stays.
		val file = File(downloadedFilePath.path)
		if (file.exists()) {
			val to = File(file.absolutePath + System.currentTimeMillis())
			if (file.renameTo(to)) {
				to.delete()
			}
		}
	}

	abstract fun clearAttributes()

}
