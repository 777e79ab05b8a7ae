/*
 * Receives PSPDFKit analytics events and turns them into reader-state refreshes and Logger events
 * for the reader activity. attachAnalytics must register the instance before onEvent is called,
 * and onEvent dispatches on the event name. Document loads, and page changes in PDF mode, call
 * needUpdateState then dispatchLogger on the main thread. Search-result, bookmark and web-link
 * events are logged with values read from their extras. The activity is reached only through a
 * weak reference, and each path returns quietly when it has been collected.
 */
package com.elvavia.pdfreader.pdffragment

import android.os.Bundle
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.ReaderState
import com.elvavia.pdfreader.extension.PDFReaderLogger
import com.elvavia.pdfreader.extension.defineDocContext
import com.elvavia.pdfreader.extension.event
import com.elvavia.pdfreader.extension.openReader
import com.pspdfkit.PSPDFKit
import com.pspdfkit.analytics.AnalyticsClient
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PDFAnalytics(
    val weakActivity: WeakReference<ReaderActivity>
) : AnalyticsClient {

    fun onDocumentLoaded(){

        // The activity may already be collected, because the weak reference does not keep it
        // alive.
        val activity = weakActivity.get() ?: return

        val pdfFragment = activity.weakFragPdf!!.get()!!

        if(!pdfFragment.isFragmentInitialized())
            return

        val pdfUiFragment = activity.weakFragPdf!!.get()!!.weakFragPsPdf!!.get()!!

        val pdfDocument = pdfUiFragment.document ?: return

        // Logger context setup and the state refresh run only while the fragment reports
        // firstLoad.
        if(activity.weakFragPdf!!.get()!!.firstLoad){

            val entity = pdfDocument.uid
            val typeDoc = activity.weakFragPdf!!.get()!!.fileType
            typeDoc?.let {

                // Only DLY files register the document uid with the logger; other file types go
                // straight to the refresh.
                when(typeDoc){

                    PDFReaderLogger.FileType.DLY ->{

                        PDFReaderLogger.defineDlyWith(entity)
                        Logger.openReader()
                        Logger.defineDocContext(typeDoc, entity)
                    }
                    else ->{}
                }
            }

            // Main.immediate runs the block at once if already on the main thread, and otherwise
            // posts it there.
            GlobalScope.launch(Dispatchers.Main.immediate) {

                activity.readerInterface.get()?.needUpdateState()
                activity.readerInterface.get()?.dispatchLogger()

            }
        }
    }

    fun attachAnalytics(): Boolean = PSPDFKit.addAnalyticsClient(this)
    fun dettachAnalytics(): Boolean = PSPDFKit.removeAnalyticsClient(this)


    override fun onEvent(event: String, extras: Bundle?) {

        when(event){

            "load_document" -> onDocumentLoaded()

            "change_page" ->{

                val activity = weakActivity.get() ?: return

                GlobalScope.launch(Dispatchers.Main) {

                    // The mode is checked when the coroutine runs rather than when the event
                    // arrives.
                    if(activity.readingMode != ModeType.PDF)
                        return@launch

                    // Give the page change time to settle before refreshing the state
                    delay(400)

                    activity.readerInterface.get()?.needUpdateState()
                    activity.readerInterface.get()?.dispatchLogger()

                }
            }

            "GO_SEARCH_RESULT" ->{

                // Events without extras are dropped without logging anything.
                if(extras == null)
                    return

                logSearchResult(extras)

            }

            "ADD_BOOKMARK" ->{

                if(extras == null)
                    return

                logBookmark(extras)
            }

            "WEB_LINK" ->{

                if(extras == null)
                    return

                logWebLink(extras)

            }

            else -> println(event)

        }

    }


    /**
     * A null result means nothing was logged because the activity or its state is missing, and
     * Unit means an event was sent. Missing bundle keys fall back to the literal string "null".
     */
    fun logSearchResult(extras: Bundle): Unit? {


        val activity = weakActivity.get() ?: return null

        val actState = activity.state ?: return null

        val search = extras.getString("result", "null")
        val page = extras.getString("page", "null")

        val action = extras.getString("action", "null")

        // A new state is built with an empty first list and the result page as the only entry of
        // the second list, while mode and entity are copied from the activity state.
        val state = ReaderState(
            emptyList<Int>(),
            listOf(page),
            actState.mode,
            actState.entity
        )

        Logger.event(search , state.infosForLogger(), action = action, type = "null")

        return Unit
    }

    fun logBookmark(extras: Bundle): Unit? {


        val activity = weakActivity.get() ?: return null

        val actState = activity.state ?: return null

        val page = extras.getString("page", "null")

        val action = extras.getString("action", "null")

        // Unlike search results, bookmarks are logged with the activity's current state unchanged.
        Logger.event(page , actState.infosForLogger(), action = action, type = "null")

        return Unit
    }


    fun logWebLink(extras: Bundle): Unit? {

        val activity = weakActivity.get() ?: return null

        val actState = activity.state ?: return null

        val url = extras.getString("url", "null")

        Logger.event(url , actState.infosForLogger(), action = "open_link",type = "external")

        return Unit
    }
}
