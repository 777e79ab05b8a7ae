/*
 * onCreate installs the layout's toolbar as the action bar with its title hidden and a down-arrow
 * up icon, then loads HELP_PAGE into the web view. The up item closes the screen with a slide-down
 * exit, and every other item goes to the default handling.
 */
package com.elvavia.pdfreader

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * The reader's help screen (menu "help", or the first-open prompt): the help page from the assets in a web view.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            // The arrow points down because closing slides the screen out downward (see
            // onOptionsItemSelected).
            setHomeAsUpIndicator(R.drawable.lecteur_arrow_down)
            setDisplayHomeAsUpEnabled(true)
        }
        findViewById<WebView>(R.id.webview).loadUrl(HELP_PAGE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            // Called after finish(): the screen underneath stays still (no_animation) while this
            // one slides down.
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val HELP_PAGE = "file:///android_asset/reader-help/index.html"
    }
}
