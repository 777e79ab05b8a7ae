/*
 * Full-screen activity hosting a Toc. onCreate sets up the toolbar, insets and the Toc with the
 * provider and delegate held here; onStart loads the page and onDestroy clears the Toc. Closing
 * from the home button or from a link in the page finishes after the shared transition and slides
 * the screen down. The JavaScript callbacks only forward to the interface defaults.
 */
package com.elvavia.pdfreader.articlefragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.elvavia.pdfreader.BlurBuilder
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.delegate.ChangePageDelegate
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import com.elvavia.pdfreader.extension.resizeTopBar
import com.elvavia.pdfreader.extension.setUpWindowInsetsListener
import com.elvavia.pdfreader.provider.DlyXmlDataProvider

import java.lang.ref.WeakReference

open class TocActivity : AppCompatActivity(), JavascriptActionDelegate {
    lateinit var toc: Toc
    /**
     * Copied into toc during onCreate, so this must be assigned before then to take effect.
     */
    internal var provider: WeakReference<DlyXmlDataProvider>? = null
    /**
     * Copied into toc during onCreate as well; without it a clicked link closes the screen but
     * jumps nowhere.
     */
    internal var changePageDelegate: WeakReference<ChangePageDelegate>? = null
    /**
     * Subclasses may swap the layout, but it must still contain toolBar, rootView and
     * container_for_webview.
     */
    @LayoutRes
    open var layoutId = R.layout.activity_toc

    @JavascriptInterface
    override fun onLinkClicked(href: String) {
        super.onLinkClicked(href)
    }

    @JavascriptInterface
    override fun onItemClicked(json: String) {
        super.onItemClicked(json)
    }

    override fun onActionClicked() {
        super.onActionClicked()
    }

    override fun onTipActionClicked(tipId: String) {
        super.onTipActionClicked(tipId)
    }

    override fun onTipShow(tipId: String) {
        super.onTipShow(tipId)
    }

    override fun onTipHide(tipId: String) {
        super.onTipHide(tipId)
    }


    @SuppressLint("JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setHomeAsUpIndicator(R.drawable.lecteur_arrow_down)
            setDisplayHomeAsUpEnabled(true)
        }
        val root = findViewById<ConstraintLayout>(R.id.rootView)
        setUpWindowInsetsListener(root) { insets ->
            resizeTopBar(this, insets)
        }

        // The closure is called from the JavaScript bridge thread, so finishing is posted to the
        // UI thread.
        toc = Toc(this) {
            runOnUiThread {
                supportFinishAfterTransition()
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
            }
        }
        toc.provider = provider
        toc.changePageDelegate = changePageDelegate
        // The provider must already be set on toc here, or no web client or bridge is installed.
        toc.setUpTocView(layoutInflater, findViewById<ConstraintLayout>(R.id.container_for_webview))
        toc.setToc()
        // Read from the launching intent, and stays null when the extra is absent.
        toc.currentTocEntity = intent.extras?.getString("entity")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the color parsed during setUpTocView; a value of 0 leaves the container
        // transparent.
        findViewById<ViewGroup>(R.id.container_for_webview)?.setBackgroundColor(toc.backgroundColor)
        val root = findViewById<ConstraintLayout>(R.id.rootView)
        BlurBuilder.applyTransitionBlur(this, root, null)

    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the page reloads each time the activity becomes visible again.
        toc.load()
    }


    override fun onDestroy() {
        // Unregisters the bridge and drops the Toc's weak references before the activity is torn
        // down.
        toc.clear()
        (findViewById<RelativeLayout>(R.id.container))?.removeAllViewsInLayout()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The same exit as the page's link path: finish with the shared transition and slide
            // down.
            supportFinishAfterTransition()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
        }
        // Still returns the superclass result, even after handling home.
        return super.onOptionsItemSelected(item)
    }

}
