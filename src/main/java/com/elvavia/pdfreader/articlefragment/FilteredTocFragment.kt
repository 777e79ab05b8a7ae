/*
 * Shows a dialog with a table of contents limited to the given page numbers, drawn by a Toc into a
 * web view container. onViewCreated sets up the toolbar and creates the Toc, whose callback
 * dismisses the dialog and switches ReaderActivity to article mode. onResume then sizes the
 * window, passes the Toc its template names, the weak provider and page-change references and the
 * page list, and loads it. The provider, delegate and numberOfArticle fields are read only in
 * these callbacks, so they must be set before the view is created.
 */
package com.elvavia.pdfreader.articlefragment

import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.delegate.ChangePageDelegate
import com.elvavia.pdfreader.provider.DlyXmlDataProvider
import java.lang.ref.WeakReference
import java.util.Locale

class FilteredTocFragment(val pages: List<Int>) : DialogFragment() {

    internal var provider: WeakReference<DlyXmlDataProvider>? = null
    internal var changePageDelegate: WeakReference<ChangePageDelegate>? = null
    /**
     * Read once in onViewCreated, so later changes do not update the title.
     */
    var numberOfArticle: Int = 0

    override fun getTheme(): Int = R.style.DialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.filtered_toc, container)
        return v
    }

    override fun onDestroy() {
        toc.clear()
        view?.findViewById<Toolbar>(R.id.toolBar)?.setOnMenuItemClickListener(null)
        super.onDestroy()
    }

    override fun onResume() {
        resize()
        // Runs on every resume, so the Toc is reconfigured, filtered and reloaded each time the
        // dialog comes back.
        toc.templateId = "filtered-toc"
        toc.backgroundCssName = ".filtered-toc"
        toc.provider = provider
        toc.changePageDelegate = changePageDelegate
        toc.setUpTocView(layoutInflater, requireView().findViewById(R.id.container_for_webview))
        toc.filteredToc(pages)
        toc.load()
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolBar).inflateMenu(R.menu.filtered_toc_menu)
        requireView().findViewById<Toolbar>(R.id.toolBar).setOnMenuItemClickListener { handleMenuItemClick(this, it) }
        // Title is the count, a space, then the title string lowercased in the default locale.
        requireView().findViewById<TextView>(R.id.toolbar_title).text =
            "$numberOfArticle ${requireContext().getString(R.string.READER_FILTERED_TOC_TITLE).lowercase(Locale.getDefault())}"
        // The callback may run off the main thread, so the dismissal is posted to the UI thread;
        // if the fragment is detached, activity is null and nothing happens.
        toc = Toc(requireContext()) {
            activity?.runOnUiThread {
                dismiss()
                (activity as? ReaderActivity)?.readingMode = ModeType.ARTICLE
            }
        }
    }

    lateinit var toc: Toc

    companion object {
        fun newInstance(pages: List<Int>): FilteredTocFragment = FilteredTocFragment(pages)

        /**
         * Every item is consumed by returning true, but only the close item dismisses.
         */
        private fun handleMenuItemClick(filteredTOCFragment: FilteredTocFragment, item: MenuItem): Boolean {
            if (item.itemId == R.id.close) {
                filteredTOCFragment.dismiss()
            }
            return true
        }

    }

    fun resize() {
        dialog?.window?.let {
            val p = Point()
            // From API 30, the usable size is the window bounds minus the navigation bar and
            // cutout insets, for example 1080 by 2400 with top 80 and bottom 120 gives 1080 by
            // 2200.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val m = it.windowManager.currentWindowMetrics
                val insets = m.windowInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
                val insetsWidth = insets.right + insets.left
                val insetsHeight = insets.top + insets.bottom
                val b = m.bounds
                p.x = b.width() - insetsWidth
                p.y = b.height() - insetsHeight
            } else {
                val display = it.windowManager.defaultDisplay
                display.getSize(p)
            }
            // At 75% width and 33% height, 1080 by 2200 gives 810 by 726.
            it.setLayout((p.x * .75).toInt(), (p.y * .33).toInt())
            it.setGravity(Gravity.CENTER)
        }
    }
}
