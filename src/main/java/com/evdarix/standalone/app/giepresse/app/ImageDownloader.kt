/*
 * Hands image requests to the shared BitmapDownloader singleton, turning a null URL into an empty
 * string first. setImage passes false for both leading flags and forwards the caller's handler.
 * downloadImage passes true for both flags and no handler, and uses the offline-cache image
 * instructions unless the caller gives others.
 */
package com.evdarix.standalone.app.giepresse.app

import android.os.Handler
import android.widget.ImageView

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.download.DownloadInstructions

class ImageDownloader {
	companion object {
		fun setImage(
			imageView: ImageView?,
			url: String?,
			specs: EpresseApplication.DisableRequestLayoutImageSpecs?,
			handler: Handler,
			instructions: DownloadInstructions.Instructions
		) {
			BitmapDownloader.getInstance()
				.get(
					false,
					false,
					imageView,
					url.orEmpty(),
					specs,
					handler,
					instructions
				)
		}

		fun downloadImage(
			imageView: ImageView?,
			url: String?,
			specs: EpresseApplication.DisableRequestLayoutImageSpecs?,
			instructions: DownloadInstructions.Instructions = EpresseApplication.ENEIDE_OFFLINE_CACHE_IMAGE_INSTRUCTIONS
		) {
			BitmapDownloader.getInstance().get(
				true,
				true,
				imageView,
				url.orEmpty(),
				specs,
				null,
				instructions
			)
		}
	}
}
