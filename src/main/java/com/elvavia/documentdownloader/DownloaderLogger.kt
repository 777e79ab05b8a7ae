/*
 * Step names plus a process-wide map of document strings shared through the companion.
 */
package com.elvavia.documentdownloader

class DownloaderLogger {

	enum class Step {
		GET_DWL_INFO,
		DWL_FILE,
		CHECK_MD5,
		DWL_DRM,
		ASSEMBLING;
	}

	companion object {
		internal val documents: java.util.HashMap<String, String> = java.util.HashMap()
	}

}
