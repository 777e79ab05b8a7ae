/*
 * Builds WebResourceResponse objects for WebView requests, serving files from bundled app assets
 * or from a folder in internal storage through WebViewAssetLoader. The public entry points take
 * request path segments, drop the first one and map the rest to a file. For theme requests, the
 * next segment picks the file name and the URI picks the source. Each call builds a new loader
 * from the JNICore context and resolves an appassets URL through it.
 */
package com.elvavia.pdfreader

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.elvavia.adeliverycore.JNICore
import java.io.File

class RxeFileAccess {
    companion object {
        private fun responseDataForInternalStorage (uri: Uri, basefile: String?): WebResourceResponse? {
            // The handler is rooted at the parent of the URI's path, and the last segment becomes
            // a subfolder. For path /data/x/abc, the file read is /data/x/abc/basefile.
            val context = JNICore.getGlobalContext() as Context
            val rxeId = uri.lastPathSegment
            val file = File(uri.path!!)
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler(
                    "/public/",
                    WebViewAssetLoader.InternalStoragePathHandler(context, file.parentFile))
                .build()
            val url = "https://appassets.androidplatform.net/public/$rxeId/$basefile"
            return assetLoader.shouldInterceptRequest(Uri.parse(url))
        }

        private fun responseDataForInternalTheme (uri: Uri, basefile: String?): WebResourceResponse? {
            return when (basefile) {
                null -> { // theme
                    responseDataForInternalStorage(uri, "theme.json")
                }
                "template" -> { // templates
                    responseDataForInternalStorage(uri, "theme-templates.js")
                }
                "style.css" -> { // style
                    responseDataForInternalStorage(uri, "theme-style.css")
                }
                else -> {
                    // An unknown theme file name gets a response with no MIME type and no data.
                    WebResourceResponse(null, Charsets.UTF_8.name(), null)
                }
            }
        }

        private fun responseDataForAssetTheme (uri: Uri, basefile: String?): WebResourceResponse? {
            return when (basefile) {
                null -> { // theme
                    dataFromAsset("${uri.lastPathSegment}/theme.json")
                }
                "template" -> { // templates
                    dataFromAsset("${uri.lastPathSegment}/theme-templates.js")
                }
                "style.css" -> { // style
                    dataFromAsset("${uri.lastPathSegment}/theme-style.css")
                }
                else -> {
                    WebResourceResponse(null, Charsets.UTF_8.name(), null)
                }
            }
        }

        private fun responseDataForThemeResource(uri: Uri, basefile: String?): WebResourceResponse? {
            // Any URI whose normalized text contains android_assets/ is read from assets, and this
            // includes the default URI used by responseDataForThemeApi.
            return if (uri.normalizeScheme().toString().contains("android_assets/"))
                responseDataForAssetTheme(uri, basefile)
            else responseDataForInternalTheme(uri, basefile)
        }

        fun dataFromAsset(filepath: String): WebResourceResponse? {
            val context = JNICore.getGlobalContext() as Context
            val assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler(
                    "/assets/",
                    WebViewAssetLoader.AssetsPathHandler(context)
                )
                .build()
            val url = "https://appassets.androidplatform.net/assets/${filepath}"
            return assetLoader.shouldInterceptRequest(Uri.parse(url))
        }

        fun responseDataForLocalHtml(jsRequestComponents: MutableList<String>): WebResourceResponse? {

            // Drops the first segment from the caller's list and joins the rest, e.g. [x, web,
            // index.html] reads assets/web/index.html. An empty list throws here.
            jsRequestComponents.removeFirst()
            return  dataFromAsset(jsRequestComponents.joinToString("/"));
        }

        fun responseDataForThemeApi(apiRequestComponents: MutableList<String>, uri: Uri? = null): WebResourceResponse? {
            apiRequestComponents.removeAt(0)
            var basefile: String? = null

            if (apiRequestComponents.size > 0)
                basefile = apiRequestComponents.first()

            // With no URI, the bundled rxe-base-stable theme in assets is used. A given URI is
            // passed on whether or not its path exists, and a URI with no path makes the !! throw.
            return if (uri == null || File(uri.path!!).exists())
                responseDataForThemeResource(
                    uri ?: Uri.parse("file://android_assets/rxe-base-stable"),
                    basefile
                )
            else
                responseDataForThemeResource(uri, basefile)
        }
    }
}
