/*
 * Manages the table-of-contents WebView and its bridge to page JavaScript. setUpTocView must run
 * first: it reads a background color from a theme stylesheet in assets and inflates the view, and
 * when a provider is present it installs the web client and registers this object as
 * "android_interface". setToc or filteredToc then hands the contents JSON to the web client, and
 * load sets the template id and opens the page. A link click closes the host, waits, then asks the
 * change-page delegate to jump to the chosen entity.
 */
package com.elvavia.pdfreader.articlefragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.JavascriptInterface

import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.delegate.ChangePageDelegate
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import com.elvavia.pdfreader.provider.DlyXmlDataProvider

import java.lang.ref.WeakReference

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import org.json.JSONArray

class Toc(val context: Context, val closure: () -> Unit) : JavascriptActionDelegate {

    /**
     * Assigned in setUpTocView, and load and clear both read it, so calling either of them before
     * setup throws.
     */
    internal lateinit var rxe: RxeViewHolder
    internal var provider: WeakReference<DlyXmlDataProvider>? = null
    internal var changePageDelegate: WeakReference<ChangePageDelegate>? = null
    /**
     * Stays 0, which is Color.TRANSPARENT, when the theme gives no background color.
     */
    internal var backgroundColor: Int = 0
    private var webViewClient: WeakReference<ArticleXmlFragmentWebViewClient>? = null
    private var pendingEntity: String? = null
    private var tocJson: String = ""
    var templateId: String = "toc"
    var backgroundCssName = ".natif-toc-background"
    var currentTocEntity: String? = null

    @JavascriptInterface
    override fun onLinkClicked(href: String) {
        // Keeps everything after the first nine characters, so a 12-character href leaves 3. An
        // href shorter than nine characters throws.
        pendingEntity = href.substring(9)
        // Blocks the bridge thread while the closure runs first; after 200 ms the jump to the
        // entity is requested.
        runBlocking {
            closure()
            delay(200)
            gotoPendingEntity()
        }
    }

    /**
     * Does nothing when no link has been clicked yet or when the delegate is gone.
     */
    fun gotoPendingEntity() =
        pendingEntity?.let { entity -> changePageDelegate?.get()?.gotoEntity(entity) }

    fun clear() {
        rxe.webView.removeJavascriptInterface("android_interface")
        webViewClient?.clear()
        webViewClient = null
        provider?.clear()
        provider = null
    }


    /**
     * The pages list is zero-based while entity page numbers are one-based, so pages [0, 2] keeps
     * entities whose page contains 1 or 3. If nothing matches or the provider is gone, the
     * previous tocJson is sent again.
     */
    fun filteredToc(pages: List<Int>) {
        provider?.get()?.entities?.let { allEntities ->
            allEntities.filter { e ->
                pages.any { page -> e.page.contains(page + 1) }
            }.takeIf { filtered -> filtered.isNotEmpty() }?.let { filteredEntities ->
                val list = filteredEntities.map { e ->
                    e.toMap()
                }
                val json = JSONArray(list).toString()
                tocJson = "{entities: $json}"
            }
        }
        webViewClient?.get()?.toc = tocJson
    }

    @JavascriptInterface
    override fun onItemClicked(json: String) = super.onItemClicked(json)

    override fun onActionClicked() = super.onActionClicked()

    override fun onTipActionClicked(tipId: String) {
        super.onTipActionClicked(tipId)
    }

    override fun onTipShow(tipId: String) {
        super.onTipShow(tipId)
    }

    override fun onTipHide(tipId: String) {
        super.onTipHide(tipId)
    }


    @SuppressLint("SetJavaScriptEnabled")
    fun setUpTocView(layoutInflater: LayoutInflater, container: ViewGroup) {
        // This runs before webViewClient is set in this call, so on the first setup the color
        // comes from the default theme folder.
        val backgroundColor = tocBackgroundColor()
        backgroundColor?.let { colorStr ->
            this.backgroundColor = Color.parseColor(colorStr)
        }
        // Because a non-null container is passed, the layout is attached and the container itself
        // is returned, so the holder looks up the WebView inside it.
        val toc = layoutInflater.inflate(R.layout.item_rxe, container)
        rxe = RxeViewHolder(toc)
        rxe.webView.setBackgroundColor(this.backgroundColor)
        // The web client and the bridge are installed only when a provider is still present.
        provider?.get()?.let { dataProvider ->
            webViewClient = WeakReference(ArticleXmlFragmentWebViewClient(WeakReference(dataProvider)))
            rxe.webView.webViewClient = webViewClient!!.get()!!
            rxe.webView.removeJavascriptInterface("android_interface")
            this.rxe.webView.apply {
                addJavascriptInterface(this@Toc, "android_interface")
            }
        }
    }


    fun tocBackgroundColor(): String? {
        val uri = webViewClient?.get()?.themeRxe
        // The last path segment of the theme URI names the assets folder, and the default folder
        // is used when there is none. A missing stylesheet makes open throw.
        val lastName = uri?.lastPathSegment ?: "rxe-base-stable"
        val fileInAssets = context.assets.open("$lastName/theme-style.css").bufferedReader().use {
            it.readText()
        }
        Log.d("test A", fileInAssets)
        // Takes the text after the class name up to the first closing brace, then the value after
        // "background-color:" up to the semicolon. For {background-color:#112233;} that gives
        // #112233, and the result is null if either match fails.
        return ("$backgroundCssName\\{([^}]+)").toRegex().find(fileInAssets)
            ?.destructured?.toList()?.first()?.let { className ->
                "background-color:([^;]+)".toRegex().find(className)
                    ?.destructured?.toList()?.first()
            }
    }

    fun setToc() {
        // A missing or empty toc.json leaves the previous tocJson in place, and that value is
        // still handed to the web client.
        provider?.get()?.getSubFile("toc.json")?.takeIf { it.isNotEmpty() }?.let { bytes ->
            tocJson = String(bytes)
        }
        webViewClient?.get()?.toc = tocJson
    }

    fun load() {
        // Set before loadUrl so the template id is in place when the page starts loading.
        webViewClient?.get()?.tocTemplateId = templateId
        rxe.webView.loadUrl(rxe.url)
    }
}
