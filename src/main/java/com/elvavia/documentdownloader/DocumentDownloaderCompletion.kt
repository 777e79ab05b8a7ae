package com.elvavia.documentdownloader

/**
 * Basic interface to see the evolution of the download.
 * This interface is notified each time
 */
interface DocumentDownloaderCompletion {

	/**
	 * Method called when the progress of the download work and the download
	 * has been terminated (success or failure)
	 */
	fun downloadProgressCompletion(downloader: DocumentDownloader)
}
