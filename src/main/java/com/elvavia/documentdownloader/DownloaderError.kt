/*
 * Download failure whose message is a DocumentDownloaderError name, with optional info, HTTP code
 * or original exception. It maps that name to a string resource and builds the localized text
 * through the native global context, appending the HTTP code for server errors.
 */
package com.elvavia.documentdownloader

import android.content.Context
import com.elvavia.adeliverycore.JNICore

class DownloaderError : Error {

	enum class DocumentDownloaderError {
		CANCELLED,
		SERVER_CODE_ERROR,
		OTHER_EXCEPTION,
		BAD_MD5,
		DRM_ERROR
	}

	val info: String?
	private val httpCode: Int
	val originalException: Exception?

	constructor(message: String, info: String?): super(message) {
		this.info = info
		originalException = null
		// The HTTP code stays 0 unless the three-argument constructor is used.
		httpCode = 0
	}

	constructor(message: String, exception: Exception): super(message) {
		info = null
		httpCode = 0
		originalException = exception
	}

	constructor(message: String, info: String?, httpCode: Int): super(message) {
		this.info = info
		this.httpCode = httpCode
		originalException = null
	}

	fun httpError(): Int {
		return httpCode
	}

	/**
	 * The message must be one of the enum names, as hasBeenCancelled passes. Any other text makes
	 * valueOf throw IllegalArgumentException, and so do resId and getLocalizedMessage.
	 */
	fun downloaderErrorCode(): DocumentDownloaderError {
		return DocumentDownloaderError.valueOf(message!!)
	}

	val resId: Int
		get() {
			return when (downloaderErrorCode()) {
				DocumentDownloaderError.CANCELLED -> R.string.DOWNLOADER_ERROR_CANCELLED
				DocumentDownloaderError.SERVER_CODE_ERROR -> R.string.DOWNLOADER_ERROR_SERVERCODE
				DocumentDownloaderError.OTHER_EXCEPTION -> R.string.DOWNLOADER_ERROR_OTHERERROR
				DocumentDownloaderError.BAD_MD5 -> R.string.DOWNLOADER_ERROR_BADMD5
				DocumentDownloaderError.DRM_ERROR -> R.string.DOWNLOADER_ERROR_BADDRM
				else -> R.string.DOWNLOADER_ERROR_DEFAULT
			}
		}

    override fun getLocalizedMessage(): String {
            val applicationContext = JNICore.getGlobalContext() as Context
            var resString = applicationContext.getString(resId)
            // Only server errors get the code appended. For example, code 404 gives the resource
            // text followed by " : 404".
            if (downloaderErrorCode() == DocumentDownloaderError.SERVER_CODE_ERROR) {
                resString += " : ${httpError()}"
            }

            return resString
        }

}
