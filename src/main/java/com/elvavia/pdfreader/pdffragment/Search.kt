/*
 * Listens to PSPDFKit search events for a PDF fragment shown in a popup. Starting a search shows a
 * clear button that empties the search field, and clearing hides it and drops highlights.
 * Selecting a result dismisses the popup, logs an analytics event and moves to the result's page,
 * then after a delay switches the reader to PDF mode and highlights that result.
 */
package com.elvavia.pdfreader.pdffragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.PopupWindow
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.pspdfkit.document.search.SearchResult
import com.pspdfkit.ui.LocalizedEditText
import com.pspdfkit.ui.search.SimpleSearchResultListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class Search(val fragment: PDFFragment, val window: PopupWindow) : SimpleSearchResultListener() {
    override fun onSearchCleared() {
        super.onSearchCleared()
        // The click handler installed in onSearchStarted is removed when the button is hidden.
        window.contentView.findViewById<Button>(R.id.search_clear_btn)?.let {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
        fragment.highlighter?.clearSearchResults()
    }

    override fun onSearchResultSelected(searchResult: SearchResult?) {
        super.onSearchResultSelected(searchResult)
        window.dismiss()
        searchResult?.let {
            // If the document is null the label is null, and it is logged as the string "null".
            val pageLabel = fragment.weakFragPsPdf!!.get()!!.document?.getPageLabel(it.pageIndex, true)
            (fragment.activity as ReaderActivity).readerPdfAnalytics.get()?.let { pdfReaderAnalytics ->
                val eventParameters = Bundle()
                eventParameters.putString("result", searchResult.textBlock.text)
                eventParameters.putString("page", pageLabel.toString())
                eventParameters.putString("action", "click_search_result")
                pdfReaderAnalytics.onEvent("GO_SEARCH_RESULT", eventParameters)
            }

            fragment.setPageIndex(it.pageIndex, false)
            // The page is set at once, while the mode switch and highlight wait 500 ms on the main
            // thread and stop if the fragment is no longer attached to a ReaderActivity.
            GlobalScope.launch(Dispatchers.Main) {
                delay(500)
                (fragment.activity as? ReaderActivity ?: return@launch).readingMode = ModeType.PDF
                fragment.delegate?.returnToRead()
                // Only the selected result is highlighted, not the whole result list.
                highlightResults(fragment, listOf(it))
            }
        }
    }

    override fun onSearchStarted(searchTerm: String) {
        window.contentView.findViewById<Button>(R.id.search_clear_btn)?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener(null)
            // The edit text is looked up on each click, so a missing field makes the click do
            // nothing.
            it.setOnClickListener {
                window.contentView.findViewById<LocalizedEditText>(R.id.pspdf__search_edit_text_modular)?.let {
                    it.text?.clear()
                }
            }
        }

    }

    /**
     * Returns null when the fragment has no highlighter.
     */
    fun highlightResults(fragment: PDFFragment, results: List<SearchResult>): Unit? =
        fragment.highlighter?.setSearchResults(results)
}
