/*
 * Handles article analytics events by ignoring their details and, if the activity is still alive
 * and in article mode, waiting 400 ms on the main thread and then asking the reader interface to
 * update its state and dispatch its logger.
 */
package com.elvavia.pdfreader.articlefragment

import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.delegate.ArticleAnalyticsDelegate
import com.elvavia.pdfreader.delegate.ArticleEvent
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class XMLAnalytics(val weakActivity: WeakReference<ReaderActivity>): ArticleAnalyticsDelegate {

    override fun logArticleEvent(event: ArticleEvent, entity: Entity) {
        weakActivity.get()?.let { activity->
            GlobalScope.launch(Dispatchers.Main) {
                // The mode is checked only before the delay, so a mode change during the 400 ms
                // does not cancel the two calls.
                if (activity.readingMode != ModeType.ARTICLE) return@launch
                delay(400)
                activity.readerInterface.get()?.needUpdateState()
                activity.readerInterface.get()?.dispatchLogger()
            }
        }
    }


}
