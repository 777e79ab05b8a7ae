package com.elvavia.documentdownloader

class DownloaderProgress {

	/**
	 * Total Number to read the download size
	 */
	private var totalRead: Long = 0

	/**
	 * Size of all to download
	 */
	private var contentLength: Long = 0

    fun progress(): Int {
        // Integer percentage, for example 512 read of 2048 gives 25; a zero contentLength throws
        // ArithmeticException.
        return ((totalRead * 100) / (contentLength)).toInt()
    }

    fun setTotalRead(totalRead: Long) {
        this.totalRead = totalRead
    }

    fun setContentLength(contentLength: Long) {
        this.contentLength = contentLength
    }

}
