/*
 * Trampoline screen that routes its launch intent and closes at once. A search intent opens the
 * search screen, and a data URI the helper accepts goes to the deep-link handler. A missing
 * intent, or one that fails isNotFromHistory, starts the main screen instead.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Intent
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper
import com.evdarix.standalone.app.giepresse.ext.isNotFromHistory

class DeeplinkDispatcherActivity : EpresseActivity() {

    override fun onRetrieveDisplayObjects() {
        val launchIntent = intent?.takeIf {
            it.isNotFromHistory()
        }?.also {
            it.handleIntent()
        }

        // A routed intent that matches neither case opens nothing, and the screen still finishes.
        if (launchIntent == null) {
            startActivity(Intent(this, MainActivity::class.java))
        }

        finish()
    }

    private fun Intent.handleIntent() {
        if (Intent.ACTION_SEARCH == action) {
            DeepLinkHelper.openSearchScreen(this@DeeplinkDispatcherActivity)
            return
        }

        data?.takeIf {
            DeepLinkHelper.canHandleDeepLink(it)
        }?.let {
            DeepLinkHelper.handleDeepLink(this@DeeplinkDispatcherActivity, it)
        }
    }
}
