/*
 * Wraps a PSPDFKit PdfFragment as a child fragment: onCreate builds it from the delegate's file
 * URI, as a DLY archive with a password or as a plain PDF, and attaches it into
 * R.id.pdf_container. The delegate must be set before onCreate; otherwise pspdffragment stays
 * uninitialized and each lifecycle forward, gated by isFragmentInitialized, does nothing. Every
 * access to the child goes through weakFragPsPdf, which wraps whatever pspdffragment holds at that
 * moment. A shared document listener logs page context and handles link taps. When the delegate
 * reports inverted reading, page indices are mirrored between display and document order.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.res.Configuration
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.delegate.HandleWith
import com.elvavia.pdfreader.extension.PDFReaderLogger
import com.elvavia.pdfreader.extension.ReaderActivityDelegateImpl
import com.elvavia.pdfreader.extension.definePDFViewContext
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.pspdfkit.annotations.Annotation
import com.pspdfkit.bookmarks.Bookmark
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.listeners.DocumentListener
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.drawable.PdfDrawableProvider
import com.pspdfkit.ui.search.SearchResultHighlighter
import java.io.File
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * a [Fragment] wrapper for a [PdfFragment]
 */
open class PDFFragment : Fragment() {

  internal var runner: Runnable? = null
  internal var delegate : ReaderActivityDelegateImpl? = null
  internal var handleBookmarkUri : Uri? = delegate?.handleBookmarkUrl()
  internal var alldocumentsbookmark : ArrayList<Bookmark> = arrayListOf ()
  internal var fileType: PDFReaderLogger.FileType = PDFReaderLogger.FileType.DLY
  var highlighter: SearchResultHighlighter? = null
  internal var bonuslist : ArrayList<Map<String, Any>> = arrayListOf ()
  // bonus entries, keeping only the first one for each distinct list of pages
  internal val filteredBonusList : List<Map<String, Any>> by lazy {
    val seen = arrayListOf<List<Int>>()
    bonuslist.filter {bonus ->
      val key = (bonus["pdfPages"] as ArrayList<*>).map {value -> value as Int}
      return@filter if (key in seen) false else {
        seen.add(key)
        true
      }
    }
  }
  lateinit var pspdffragment: PdfFragment
  /**
   * -1 means no page has been saved yet; restoreViewState only jumps when this is above -1.
   */
  private var currentPageIndex: Int = -1

  internal var weakFragPsPdf : WeakReference<PdfFragment>? = null
    get() {
      field?.clear ()
      return WeakReference(pspdffragment)
    }
  /**
   * Reset to true in onDestroy, so bookmarks load and the options menu is invalidated only on the
   * first load after creation.
   */
  var firstLoad = true

  private val documentListener = object : DocumentListener {
    override fun onDocumentLoaded(document: PdfDocument) {
      if (firstLoad) {
        this@PDFFragment.loadBookMarks()
        activity?.invalidateOptionsMenu()
      }
      // Inverted documents open at index 0, so they are moved to the last page. Example: with 12
      // pages this calls setPageIndex(11, false).
      if (invertedReading() && weakFragPsPdf!!.get()!!.pageIndex == 0)
        setPageIndex(lastPage(), false)
      logPageContext(weakFragPsPdf!!.get()!!.pageIndex)
      firstLoad = false
    }

    override fun onDocumentLoadFailed(exception: Throwable) {
      Logger.log(Log.ERROR, "Document load : ${exception.localizedMessage}")
    }

    @Synchronized override fun onPageChanged(document: PdfDocument, pageIndex: Int) {
      currentPageIndex = pageIndex
      logPageContext(pageIndex)
    }

    override fun onPageClick(
      document: PdfDocument,
      pageIndex: Int,
      event: MotionEvent?,
      pagePosition: PointF?,
      clickedAnnotation: Annotation?
    ): Boolean {
      // Taps with no annotation, or on an annotation without a link, fall through to the default
      // handling at the end.
      clickedAnnotation ?.let { annot ->
        val link = getLink(annot)
        link ?.let {
          // READER is used when there is no delegate or it returns null. Any result other than
          // NOTHING reports the tap and sends a WEB_LINK analytics event with the url.
          val whatToDo : HandleWith = delegate ?.handleUrl(it) ?: HandleWith.READER
          if (whatToDo != HandleWith.NOTHING) {
            delegate?.tapOnAction()
            (activity as? ReaderActivity)?.let { readerActivity ->
              readerActivity.readerPdfAnalytics?.get()?.let { client ->
                val bundle = Bundle()
                bundle.putString("url", it)
                client.onEvent("WEB_LINK", bundle)
              }
            }
          }
          // READER keeps the default handling, APP consumes the click by returning true, and any
          // other result returns false.
          when (whatToDo) {
            HandleWith.READER -> {
                return super.onPageClick(
                  document,
                  pageIndex,
                  event,
                  pagePosition,
                  clickedAnnotation
                )
            }
            HandleWith.APP -> return true
            else -> return false
          }
        }
      }
      return super.onPageClick(document, pageIndex, event, pagePosition, clickedAnnotation)
    }
  }

  /**
   * Builds a new highlighter on every call and registers it as a drawable provider on the current
   * child. Without an activity, nothing happens.
   */
  private fun refreshHighlighter() {
    if (activity == null)
      return
    highlighter = SearchResultHighlighter(activity!!)
    weakFragPsPdf ?. let {
      it.get()?.removeDrawableProvider(highlighter as PdfDrawableProvider)
      it.get()?.addDrawableProvider(highlighter as PdfDrawableProvider)
    }
  }

  private fun attachPdfFragment() {
    if (!isFragmentInitialized())
      return
    // commitNow attaches the child synchronously, so it is in place when loadDocument returns.
    childFragmentManager
      .beginTransaction()
      .replace(R.id.pdf_container, weakFragPsPdf!!.get()!!)
      .disallowAddToBackStack()
      .commitNow()
  }

  internal fun currentPage (): List<Int> {
    if (!this::pspdffragment.isInitialized)
      return listOf()
    // Returns an empty list before the child exists or once it has been released.
    return weakFragPsPdf?.get()?.visiblePages ?: listOf()
  }

  private fun detachPdfFragment() {
    if (!this::pspdffragment.isInitialized)
      return
    weakFragPsPdf?.get()?.let { frag ->
      if (frag.isAdded) {
        // commitAllowingStateLoss lets the removal go through even when it runs after the state
        // has been saved, as in onDestroy.
        childFragmentManager
          .beginTransaction()
          .remove(frag)
          .commitAllowingStateLoss()
      }
    }
  }

  @Synchronized fun changeConfiguration () {
    // Rebuilds the child around its already loaded document; before a document is loaded this does
    // nothing.
    weakFragPsPdf?.get()?.let { frag ->
      val document = frag.document
      document?.let {
        replaceDocument(document)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(null)
    loadDocument()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? =
    inflater.inflate(R.layout.fragment_pdf, container, false)

  @Synchronized override fun onDestroy() {
    // The cleanup order is: listeners, then drawable providers, then removal from the container,
    // then destroy; afterwards bookmarks are cleared and the delegate dropped.
    firstLoad = true
    arguments ?. clear ()
    if (isFragmentInitialized()) {
      weakFragPsPdf ?.let { frag ->
        frag.get()?.let { f ->
          f.setOnDocumentLongPressListener(null)
          f.removeDocumentListener(documentListener)
          highlighter ?.let { hl ->
            f.removeDrawableProvider(hl)
          }
          detachPdfFragment()
          f.onDestroy()
        }
      }
      weakFragPsPdf ?.clear ()
    }
    super.onDestroy()
    highlighter = null
    alldocumentsbookmark.clear()
    delegate = null
  }

  @Synchronized override fun onConfigurationChanged(newConfig: Configuration) {
    // The child gets the new configuration first, then is replaced by a fresh one that keeps its
    // state, and the change is reported as a change_page event with an empty bundle.
    if (isFragmentInitialized()) {
      weakFragPsPdf?.let {
        it.get()?.onConfigurationChanged(newConfig)
      }
    }
    super.onConfigurationChanged(newConfig)
    changeConfiguration()
    (activity as? ReaderActivity) ?. let {
      it.readerPdfAnalytics?.get()?.let { analytics ->
        val bundle = Bundle()
        analytics.onEvent("change_page", bundle)
      }
    }
  }

  @Synchronized override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (isFragmentInitialized())
      weakFragPsPdf?.let { it.get()?.onHiddenChanged(hidden) }
    // Coming back into view re-applies the loaded document and the saved page.
    if (isVisible) {
      restoreViewState()
      (activity as? ReaderActivity) ?. let {
        it.readerPdfAnalytics?.get()?.let { analytics ->
          val bundle = Bundle()
          analytics.onEvent("change_page", bundle)
        }
      }
    }
  }

  @Synchronized override fun onResume() {
    super.onResume()
    if (!isFragmentInitialized())
      return
    weakFragPsPdf?.let { it.get()?.onResume() }
    if (isVisible) {
      restoreViewState()
    }
  }

  @Synchronized override fun onStart() {
    super.onStart()
    if (!isFragmentInitialized())
      return
    weakFragPsPdf?.let { it.get()?.onStart() }
  }

  @Synchronized override fun onStop() {
    if (isFragmentInitialized()) {
      weakFragPsPdf?.let { frag ->
        frag.get()?.let { f ->
          currentPageIndex = f.pageIndex
          f.onStop()
        }
      }
    }
    super.onStop()
  }

  @Synchronized fun setPageIndex(requestedPageIndex: Int, animated: Boolean) {
    val frag = weakFragPsPdf?.get()
    if (frag != null && frag.document != null) {
      // Negative indices are dropped. Example: -1 changes nothing and logs nothing. Nothing
      // happens at all until the child has a document.
      val pageIndex = requestedPageIndex.takeIf { it > -1 }
      pageIndex ?.let {
        weakFragPsPdf?.get()?.setPageIndex(it, animated)
        logPageContext(it)
      }
    }
  }

  fun isFragmentInitialized () = this::pspdffragment.isInitialized

  internal fun invertedReading (): Boolean {
    // Inverted order applies only to DLY archives; a plain PDF or a missing delegate always reads
    // forward.
    delegate ?.let { delegate ->
      if (delegate.isDlyArchive()) {
        return delegate.invertedReading ()
      }
    }
    return false
  }

  /**
   * Requires the child to exist. Example: 10 pages gives 9.
   */
  internal fun lastPage() = weakFragPsPdf!!.get ()!!.pageCount - 1

  internal fun pageIndexForReadingDirection(index: Int) =
          if (!invertedReading()) index else lastPage() - index

  @Synchronized private fun loadDocument() {
    delegate ?.let {
      // Without a delegate nothing is created and pspdffragment stays uninitialized.
      val uri = it.fileUri ()
      pspdffragment = when {
          (uri == null) -> PdfFragment.newInstance(Uri.fromFile(File("/Data/nofileexiste.txt")), pdfConfiguration ())
          else -> {
            it.saveLastUri(uri)
            if (it.isDlyArchive()) {
              // The provider must be a DlyPdfDataProvider, or the cast throws; its password opens
              // the document.
              val dlyProvider = it.archiveProvider(ModeType.PDF) as DlyPdfDataProvider
              fileType = PDFReaderLogger.FileType.DLY
              val password = dlyProvider.password
              val enclosingProvider = WeakReference (dlyProvider)
              PdfFragment.newInstance(enclosingProvider.get()!!, password, pdfConfiguration())
            }
            else {
              fileType = PDFReaderLogger.FileType.PDF
              PdfFragment.newInstance(uri, pdfConfiguration())
            }
          }
      }
      // Removing before adding keeps the listener registered only once.
      weakFragPsPdf?.get()?.removeDocumentListener(documentListener)
      weakFragPsPdf?.get()?.addDocumentListener(documentListener)
      refreshHighlighter()
      attachPdfFragment()
    }
  }

  private fun replaceDocument(document: PdfDocument) {
    weakFragPsPdf?.get()?.let {
      it.removeDocumentListener(documentListener)
      it.removeDrawableProvider(highlighter as PdfDrawableProvider)
    }
    // This holds the old child, because the getter wraps pspdffragment at call time; after the
    // reassignment it is used to copy the old child's state into the new one.
    val localWeakFragment = weakFragPsPdf
    pspdffragment = PdfFragment.newInstance(document, pdfConfiguration())
    localWeakFragment ?.get()?.let {
      pspdffragment.setState(it.state)
    }
    pspdffragment.addDocumentListener(documentListener)
    // attachement du nouveau fragment
    childFragmentManager
      .beginTransaction()
      .disallowAddToBackStack()
      .replace(R.id.pdf_container, pspdffragment)
      .disallowAddToBackStack()
      .commit()
    refreshHighlighter()
  }

  private fun restoreViewState() {
    weakFragPsPdf?.get()?.let { frag ->
      frag.document?.let { doc ->
        frag.onDocumentLoaded(doc)
        if (currentPageIndex > -1) {
          frag.setPageIndex(currentPageIndex, false)
        }
      }
    }
  }

  fun getDisplayPageIndex(firstVisiblePageIndex : Int): Int {
    // For a page shown beside its sibling, the lower of the two indices is used. Example: visible
    // 5 with sibling 4 gives 4; no sibling (-1) gives 5.
    val docIndex = weakFragPsPdf!!.get()!!.getSiblingPageIndex(firstVisiblePageIndex)
    return if (docIndex != -1) min (firstVisiblePageIndex, docIndex) else firstVisiblePageIndex
  }

  fun getPageLabel (pageList : List<Int>?) : String {
    // A non-empty list is labelled by its smallest index; null or empty falls back to the current
    // page's display index.
    pageList ?.ifEmpty { null }?.let {
      return labelForPages(it)
    }
    return labelForPages(listOf(getDisplayPageIndex(weakFragPsPdf!!.get()!!.pageIndex)))
  }

  private fun logPageContext (pageIndex: Int) {
    if (!isFragmentInitialized())
      return
    val label = formatLabel(pageIndexForReadingDirection(pageIndex))
    if (weakFragPsPdf?.get() == null)
      Logger.log(Log.ERROR, "weakreference of pdf fragment is null")
    else
      Logger.definePDFViewContext (label,  weakFragPsPdf?.get()?.getZoomScale(pageIndex) ?: 1f)
  }

  private fun labelForPages(pageIndexList: List<Int>): String {
    // An empty list is treated as page 0. Example: inverted with 10 pages, [3,4] gives min 3,
    // mirrored to 6, then formatted.
    return (formatLabel(pageIndexForReadingDirection(pageIndexList.minOrNull () ?: 0)))
  }
}
