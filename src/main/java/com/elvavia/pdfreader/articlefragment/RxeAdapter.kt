/*
 * Binds one ObserverWebView page per article for a pager, taking the item count from a weakly held
 * ArticleXmlFragmentWebViewClient. Each holder gets the client as its WebViewClient and observer,
 * a theme-based background, the JavaScript delegate and a shared scroll listener. canSwipe follows
 * the horizontal clamp of whichever page last overscrolled and is read by PagerRecyclerView. A
 * page loads only when needLoad is set.
 */
package com.elvavia.pdfreader.articlefragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import java.lang.ref.WeakReference

class RxeAdapter(private val webViewClient: WeakReference<ArticleXmlFragmentWebViewClient>) : RecyclerView.Adapter<RxeViewHolder>() {

    var canSwipe: Boolean = false

    private val scrollListener = object : ObserverWebView.OnScrollChangedCallback {
        override fun onScroll(new_scroll_x: Int, new_scroll_y: Int, clamped_x: Boolean, clamped_y: Boolean) {
            canSwipe = clamped_x
        }
    }

    /**
     * This is zero once the client is collected or clear has run.
     */
    override fun getItemCount(): Int = webViewClient.get()?.numberOfArticle ?: 0

    private fun attachWebViewClient(holder: RxeViewHolder) {
        webViewClient.get()?.let {
            holder.webView.webViewClient = it
            it.subscribe(holder.webView)
        }
    }

    fun clear() {
        webViewClient.get()?.clear()
        // Dropping the reference after emptying the observers makes the adapter report no items.
        webViewClient.clear()
    }

    /**
     * Returns null when the client is gone. The night theme turns both views black; other themes
     * whiten only the item and leave the web view background as it is.
     */
    fun prepareBackground(holder: RxeViewHolder): Unit? = webViewClient.get()?.let {
        if (it.appearance == "NIGHT") {
            holder.itemView.background = ColorDrawable(Color.BLACK)
            holder.webView.background = ColorDrawable(Color.BLACK)
        } else {
            holder.itemView.background = ColorDrawable(Color.WHITE)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rxe, parent, false)
        // Disables remote debugging of web contents for the whole process, on each holder
        // creation.
        WebView.setWebContentsDebuggingEnabled(false)
        val holder = RxeViewHolder(view)
        attachWebViewClient(holder)
        prepareBackground(holder)
        return holder
    }

    override fun onViewAttachedToWindow(holder: RxeViewHolder) {
        holder.webView.scrollTo(0, 0)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewRecycled(holder: RxeViewHolder) {
        prepareBackground(holder)
        // Stops a recycled view from changing canSwipe until it is bound again.
        holder.webView.removeOnScrollChangedCallback()
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: RxeViewHolder, position: Int) {
        attachWebViewClient(holder)
        prepareBackground(holder)
        holder.webView.tag = position
        jsDelegate?.let {
            holder.webView.addJavascriptInterface(it, "android_interface")
        }
        holder.webView.addOnScrollChangedCallback(scrollListener)
        holder.webView.scrollBarFadeDuration = 0
        holder.webView.scrollBarDefaultDelayBeforeFade = 0
        holder.webView.scrollBarSize = 0

        if (!holder.needLoad) {
            return
        }

        webViewClient.get()?.let {
            // A web view that already has a URL is reloaded through the client for this position;
            // otherwise the holder loads itself.
            if (holder.webView.url != null) it.loadEntity(position, holder.webView)
            else {
                holder.load()
            }
        }
    }


    override fun onBindViewHolder(holder: RxeViewHolder, position: Int, payloads: MutableList<Any>) {
        attachWebViewClient(holder)
        prepareBackground(holder)
        // Setting needLoad before super, which calls the two-argument bind, makes every payload
        // bind reload the page.
        holder.needLoad = true
        super.onBindViewHolder(holder, position, payloads)
    }

    var jsDelegate: JavascriptActionDelegate? = null
}
