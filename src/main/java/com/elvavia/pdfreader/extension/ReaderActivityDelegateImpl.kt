/*
 * Implements ReaderActivityDelegate on top of a weakly held ReaderActivity, serving its fragments,
 * preferences and archive data providers. The providers form a lazy chain: the shared
 * DLYDataProvider is built from fileUri() on first access, and the XML and PDF providers wrap that
 * one instance. needUpdateState keeps the PDF and article fragments in step, publishes the
 * activity's pending state and then refreshes the bars. Many members dereference the activity with
 * !!, so they expect it to still be alive when called.
 */
package com.elvavia.pdfreader.extension

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.ReaderState
import com.elvavia.pdfreader.toBase0
import com.elvavia.pdfreader.delegate.HandleWith
import com.elvavia.pdfreader.delegate.ReaderActivityDelegate
import com.elvavia.pdfreader.pdffragment.formatLabelSimplePage
import com.elvavia.pdfreader.provider.DLYDataProvider
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference

class ReaderActivityDelegateImpl(val weakActivity: WeakReference<ReaderActivity>) : ReaderActivityDelegate {

    private var loggerJob: Job? = null
    /**
     * Created on first access under the name "READER" in private mode, so the activity must exist
     * at that moment.
     */
    internal val prefs by lazy { weakActivity.get()!!.getSharedPreferences("READER", Context.MODE_PRIVATE) }
    /**
     * fileUri() is read only once, on first access, and later URI changes do not reach this
     * provider. Both wrapping providers below share this same instance.
     */
    internal val dlyDataProvider: DLYDataProvider by lazy { DLYDataProvider(WeakReference(fileUri())) }
    internal val xmlProvider: DlyXmlDataProvider by lazy { DlyXmlDataProvider(WeakReference(dlyDataProvider)) }
    private val pdfProvider: DlyPdfDataProvider by lazy { DlyPdfDataProvider(WeakReference(dlyDataProvider)) }

    fun clear() {
        loggerJob = null
    }

    /**
     * The when covers both modes, so every ModeType maps to a provider.
     */
    override fun archiveProvider(mode: ModeType): Any {
        return when (mode) {
            ModeType.PDF -> pdfProvider
            ModeType.ARTICLE -> xmlProvider
        }
    }

    override fun bonuses(): ArrayList<Map<String, Any>> {
        return xmlProvider.bonuses
    }

    override fun changeConfiguration() {
        tapOnAction()
        weakActivity.get()?.weakFragPdf?.get()?.changeConfiguration()
    }

    override fun context(): Context {
        return weakActivity.get()!!
    }

    internal fun dispatchLogger() {
        // Does nothing when the activity has no state. For example, calls at 0 ms and 300 ms lead
        // to a single dispatch at about 800 ms, which carries the second state.
        weakActivity.get()!!.state?.let { newState ->
            // Debounce: a newer call cancels the pending dispatch
            loggerJob?.cancel()
            loggerJob = GlobalScope.launch(Dispatchers.IO) {
                delay(500)
                Logger.dispatchReadingInformationForDataLogger(newState.infosForLogger())
            }
        }
    }

    override fun fileUri(): Uri {
        // Falls back to a URI for a fixed file path when there is no reader delegate or it returns
        // no URL.
        return weakActivity.get()!!.readerDelegate?.get()?.fileUrl() ?: Uri.fromFile(File("/Data/filenotExiste.dly"))
    }

    override fun gotoEntity(entityId: String) {
        weakActivity.get()?.weakFragArt?.get()?.let { articleFrag ->
            articleFrag.entity(entityId)?.let { entity ->
                val pagesLabels = entity.page.map { "$it" }
                val state = ReaderState(pages = emptyList(), pagesLabels = pagesLabels, mode = weakActivity.get()!!.readingMode, entity = entity)
                // A null or empty title is logged as the text "null".
                val entiStr = state.entity?.title?.takeIf { it.isNotEmpty() } ?: "null"
                val displayMode = if (weakActivity.get()!!.readingMode == ModeType.PDF) "page" else "article"
                Logger.event(entiStr, state.infosForLogger(), displayMode, "click_summary_link")
                weakActivity.get()!!.runOnUiThread {
                    returnToRead()
                    // first() throws if the entity lists no pages. The page is made zero-based
                    // before the PDF fragment jumps to it.
                    weakActivity.get()!!.weakFragPdf!!.get()?.setPageIndex(entity.page.first().toBase0(), false)
                    if (weakActivity.get()?.readingMode == ModeType.ARTICLE) {
                        weakActivity.get()?.weakFragArt?.get()?.apply {
                            currentEntity = entity
                        }
                        // Only in article mode is the article fragment handed the entity and told
                        // it is visible again.
                        weakActivity.get()?.weakFragArt?.get()?.onHiddenChanged(false)
                    }
                }
            }
        }
    }

    override fun handleBookmarkUrl(): Uri? {
        return weakActivity.get()?.readerDelegate?.get()?.handleBookmarkUrl()
    }

    override fun handleUrl(url: String): HandleWith {
        // Defaults to HandleWith.APP when no reader delegate is available.
        return weakActivity.get()!!.readerDelegate?.get()?.handleUrl(url) ?: HandleWith.APP
    }

    override fun invertedReading(): Boolean {
        return dlyDataProvider.isRightToLeft()
    }

    override fun isDlyArchive(): Boolean {
        return dlyDataProvider.isOpen()
    }

    override fun needUpdateState() {
        // The fragments are synced first. The activity's newstate must then be non-null, and it
        // becomes the current state only after the bonuses are updated from it.
        syncFragmentPositions()
        val newState = weakActivity.get()!!.newstate!!
        weakActivity.get()!!.updateBonus(newState)
        weakActivity.get()!!.state = newState
        updateBarsInfos()
    }

    override fun returnToRead() {
        (weakActivity.get()!!.readerMenuDelegateImpl.get() as ReaderActivityMenuImpl?)!!.toggleMenu(false)
    }

    override fun saveLastUri(uri: Uri) {
        // Only the encoded path is stored, not the full URI.
        prefs.edit().putString("readerlastUri", uri.encodedPath).apply()
    }

    override fun tapOnAction() {
        // Any tap cancels the activity's pending coroutine and clears it.
        weakActivity.get()?.couroutineJob?.cancel()
        weakActivity.get()?.couroutineJob = null
    }

    fun updateBarsInfos() {
        weakActivity.get()?.let { it.refreshNumberOfArticle() }
        weakActivity.get()?.let { it.refreshBookmarkButton() }
    }

    override fun prefs(): SharedPreferences {
        return prefs
    }

    private fun syncFragmentPositions() {
        // The fragment of the current mode is the source, and the other fragment follows it.
        when (weakActivity.get()!!.readingMode) {
            ModeType.PDF -> syncArticleFromPdf()
            ModeType.ARTICLE -> syncPdfFromArticle()
        }
    }

    private fun syncPdfFromArticle() {
        weakActivity.get()?.weakFragArt?.get()?.currentEntity?.let {
            weakActivity.get()?.weakFragPdf?.get()?.setPageIndex(it.page.first().toBase0(), false)
        }
    }

    fun syncArticleFromPdf() {
        weakActivity.get()?.weakFragPdf?.get()?.currentPage()?.let {
            weakActivity.get()?.weakFragArt?.get()?.setArcticleForIndexSet(it)
        }
    }

    @SuppressLint("VisibleForTests")
    internal fun pageLabels(pageIndexes: List<Int>): List<String> {
        return pageIndexes.map { idx ->
            when (weakActivity.get()!!.readingMode) {
                // Article mode shows the raw index, while other modes ask the PDF fragment to
                // format it, which needs that fragment to be present.
                ModeType.ARTICLE -> "${idx}"
                else -> weakActivity.get()!!.weakFragPdf!!.get()!!.formatLabelSimplePage(idx)
            }
        }
    }
}
