/*
 * Maps a file extension to a MIME type by looking it up case-insensitively in a fixed table, and
 * falls back to application/octet-stream for unknown extensions.
 */
package com.elvavia.pdfreader.articlefragment

import android.annotation.SuppressLint
import java.util.Locale

class HttpTools {

    companion object {
        @SuppressLint("DefaultLocale")
        fun mimeTypeFromFileExtension(extensionStr: String): String {
            // The key is the bare extension with no dot: "PNG" becomes "png" and gives image/png,
            // while ".png" or "pdf" fall through to the default entry.
            return mimeTypes[extensionStr.lowercase(Locale.getDefault())] ?: mimeTypes.getValue("default")
        }


        /**
         * The "default" entry must stay, because getValue throws when the key is absent.
         */
        private val mimeTypes = mapOf(
                "js" to "application/javascript",
                "xhtml" to "application/xhtml+xml",
                "xml" to "text/xml",
                "html" to "text/html",
                "htm" to "text/html",
                "gif" to "image/gif",
                "jpg" to "image/jpeg",
                "jpeg" to "image/jpeg",
                "png" to "image/png",
                "css" to "text/css",
                "woff" to "application/font-woff",
                "ttf" to "application/font-ttf",
                "otf" to "application/font-otf",
                "txt" to "text/plain",
                "svg" to "image/svg+xml",
                "mp4" to "video/mp4",
                "mp3" to "audio/mp3",
                "json" to "application/json",
                "ncx" to "application/x-dtbncx+xml",
                "default" to "application/octet-stream"
        )
    }
}
