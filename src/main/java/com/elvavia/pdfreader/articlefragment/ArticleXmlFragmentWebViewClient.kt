/*
 * A WebView client that serves an article reader page and drives its rxe JavaScript API. It
 * answers "dist" and "api" requests locally, using bundled files, the data provider's XML entities
 * and images, or the theme Uri. When a page finishes loading and toc is null, it loads the entity
 * picked by the view's tag; otherwise it pushes the toc and the current entry. Font size, the
 * "dys" font set and appearance are reapplied on every page start and entity load, and the
 * *Changed methods broadcast them to each observed web view. The provider is held weakly, so once
 * it is cleared, lookups give null or zero.
 */
package com.elvavia.pdfreader.articlefragment

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.RxeFileAccess
import com.elvavia.pdfreader.provider.DlyXmlDataProvider

import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference

class ArticleXmlFragmentWebViewClient(private val dataProviderRef: WeakReference<DlyXmlDataProvider>,
                                      preferences: SharedPreferences? = null,
                                      internal val themeRxe: Uri? = null) :
        ObservableWebViewClient(preferences) {

    /**
     * Inserted raw into the script as an expression, so it must be valid JavaScript such as JSON;
     * while it is null, onPageFinished loads an entity instead.
     */
    var toc: String? = null
    /**
     * Quoted inside a JS string, so a null value reaches the page as the text "null".
     */
    var currentTocEntity: String? = null
    var tocTemplateId: String = "templateId"
    /**
     * Created lazily in onPageFinished; scripts evaluated before that pass a null callback and
     * their results are dropped.
     */
    private var jsCallback: ValueCallback<String>? = null


    override fun clear() {
        super.clear()
        dataProviderRef.clear()
        jsCallback = null
    }

    companion object {
        private fun logMessage(message: String) {
            // WebView reports a script that returns nothing as the string "null", so only real
            // results are logged.
            if (message != "null") Logger.log(Log.WARN, message)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        restoreAccessibility()
    }

    internal fun restoreAccessibility() {
        fontSizeChanged()
        fontDysChanged()
        appearanceChanged()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Created once and reused, so every later script result goes to logMessage.
        if (jsCallback == null) jsCallback = ValueCallback { logMessage(it) }
        if (toc == null) {
            dataProviderRef.get()?.let { dataProvider ->
                val index = (view?.tag as? Int) ?: 0
                val entityList = dataProvider.entities
                if (entityList.size > index) {
                    val entity = entityList[index]
                    view?.let{
                        loadEntity(entity, it)
                        // Returns early so an entity page never receives the toc scripts below.
                        return
                    }
                }
            }
            return
        }
        // Loads the toc before marking the current entry, because the mark refers to an entry of
        // that toc.
        view?.evaluateJavascript("rxe.loadToc({toc:$toc, templateId: \"$tocTemplateId\"})", jsCallback)
        view?.evaluateJavascript("rxe.currentTocEntity(\"$currentTocEntity\", false);", jsCallback)
    }

    fun appearanceMode(mode: String, webView: ObserverWebView) {
        // Every mode other than exactly "NIGHT" gets the light styling.
        if (mode == "NIGHT") {
            webView.background = ColorDrawable(Color.BLACK)
            webView.evaluateJavascript("document.body.style.backgroundColor='black';", jsCallback)
            webView.evaluateJavascript("rxe.setContrast(\"inverted\");", jsCallback)
        } else {
            webView.background = ColorDrawable(Color.WHITE)
            webView.evaluateJavascript("document.body.style.backgroundColor='white';", jsCallback)
            webView.evaluateJavascript("rxe.setContrast(\"default\");", jsCallback)
        }
    }


    fun applyFontSize(fontSize: Int, webView: ObserverWebView) {
        webView.evaluateJavascript("rxe.setFontSize($fontSize);", null)
    }

    fun setFontDys(isEnabled: Boolean, webView: ObserverWebView) {
        webView.evaluateJavascript("rxe.setFontSet('${if (isEnabled) "dys" else "default"}');", null)
    }

    fun hideHighlight(webView: ObserverWebView) {
        webView.evaluateJavascript("rxe.hideHighlight();", null)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val intercept = interceptLocalRequest(request)
        // Requests not handled locally fall back to the default WebView loading.
        if (intercept == null) return super.shouldInterceptRequest(view, request)
        return intercept
    }

    val numberOfArticle: Int
        get() {
            val dataProvider = dataProviderRef.get() ?: return 0
            return dataProvider.entities.count()
        }

    // Serves bundled reader files ("dist") and document/theme API calls ("api") locally
    fun interceptLocalRequest(request: WebResourceRequest?): WebResourceResponse? = synchronized(this) {
        // Locked on this client, so concurrent requests are resolved one at a time; a null request
        // falls through to default loading.
        with(request ?: return null) {
            url.pathSegments.let {
                when {
                    // "dist" anywhere in the path sends the whole segment list to the bundled-file
                    // lookup.
                    it.contains("dist") -> {
                        RxeFileAccess.responseDataForLocalHtml(it.toMutableList())
                    }
                    it.contains("api") -> {
                        with(it.indexOf("api")) {
                            // The segment after "api" picks the handler, and everything after it
                            // is passed on; for /api/document/X/xmlv3/entity/5, apiType is
                            // "document" and subList is [X, xmlv3, entity, 5].
                            val apiType = it[this + 1]
                            val subList = it.subList(this + 2, it.lastIndex + 1).toMutableList()
                            when {
                                apiType.contains("document") -> responseForXmlRequest(subList)
                                apiType.contains("theme") -> {
                                    RxeFileAccess.responseDataForThemeApi(subList, themeRxe)
                                }
                                else -> null
                            }
                        }
                    }
                    else -> null
                }
            }
        }
    }

    private fun responseForXmlRequest(segments: MutableList<String>): WebResourceResponse? {
        // Drops the first segment, X in the example above, so the next one must be "xmlv3".
        segments.removeAt(0)
        if (segments.first() == "xmlv3") {
            segments.removeAt(0)
            dataProviderRef.get()?.let {
                return when (segments.first()) {
                    "entity" -> {
                        segments.removeAt(0)
                        // For [entity, 5] this reads Entities/Entity5.xml from the provider.
                        val entity = it.getSubFile("Entities/Entity${segments.first()}.xml")
                        WebResourceResponse(HttpTools.mimeTypeFromFileExtension("xml"), Charsets.UTF_8.name(),
                                ByteArrayInputStream(entity))
                    }
                    "image", "thumbnail" -> {
                        segments.removeAt(0)
                        val name = segments.first()
                        // Used only for its extension; for example, "pic.jpg" gives "jpg" for the
                        // MIME type.
                        val file = File("Images/$name")
                        val imageFile = it.getSubFile("Images/$name")
                        return WebResourceResponse(HttpTools.mimeTypeFromFileExtension(file.extension), Charsets.UTF_8.name(),
                                ByteArrayInputStream(imageFile))
                    }
                    else -> null
                }
            }
        }
        return null
    }

    fun timeInterval(secs: Float, webView: WebView) {
        // A negative time clears the highlight instead; the view must then be an ObserverWebView.
        if(secs < 0.0f){
            hideHighlight(webView as ObserverWebView)
            return
        }
        webView.evaluateJavascript("rxe.highlightTimecode($secs,true);", null)
    }

    fun disableHighlight() {
        observers.forEach {
            hideHighlight(it)
        }
    }

    fun fontDysChanged() {
        observers.forEach {
            setFontDys(fontDys, it)
        }
    }

    fun fontSizeChanged() {
        observers.forEach {
            applyFontSize(fontSize, it)
        }
    }

    fun appearanceChanged() {
        observers.forEach {
            appearanceMode(appearance, it)
        }
    }

    /**
     * The index must lie within the provider's entities; nothing happens once the provider is
     * gone.
     */
    fun loadEntity(index: Int, webView: WebView) {
        dataProviderRef.get()?.let {
            loadEntity(it.entities[index], webView)
        }
    }

    fun loadEntity(entity: Entity, webView: WebView) {
        // Reapplies the settings first so the newly loaded entity appears with the current font
        // and appearance.
        restoreAccessibility()
        val entityId = entity.id
        // The default locale may use a comma separator, so 0.256 can format as "0,26"; the replace
        // turns it into "0.26" for JavaScript.
        val entitySurface = String.format("%.2f", entity.entitySurface()).replace(",", ".")
        // firstImageSurface is the page ratio when the entity has an item image and zones for it,
        // 0.00 without an image, and left out for an image without zones; entitySurface is added
        // only when it is above zero.
        var javascriptCommand = "rxe.loadEntity({entityId: \"$entityId\",entityIndex: 1${if (entity.hasZonesForItemImage && entity.hasItemImage)
            ",firstImageSurface: ${String.format("%.2f", entity.surfaceFirstImage()).replace(",", ".")}"
        else if (!entity.hasItemImage) ",firstImageSurface: ${"0.00"}" else ""}${if (entity.entitySurface() > 0.0)
            ",entitySurface: $entitySurface"
        else ""})"
        webView.evaluateJavascript(javascriptCommand, jsCallback)
    }
}
