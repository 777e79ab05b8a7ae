/*
 * Hosts a document reader that keeps a PDF fragment and an article fragment in one container and
 * shows one while hiding the other, according to the reading mode. On creation it builds both
 * fragments and checks through the reader delegate that a file is open. It then launches a loading
 * activity with request code 9999, and the overridden startActivityForResult wires delegates into
 * the fragments and attaches them hidden. Most collaborators are reached through weak references
 * to lazily created helpers that the activity holds strongly. An application-wide lifecycle
 * listener hands data to the table-of-contents and split-view activities as they are created, and
 * onDestroy unregisters it and clears the references.
 */
package com.elvavia.pdfreader

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.articlefragment.ArticleXmlFragment
import com.elvavia.pdfreader.articlefragment.TocActivity
import com.elvavia.pdfreader.articlefragment.XMLAnalytics
import com.elvavia.pdfreader.delegate.ArticleAnalyticsDelegate
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import com.elvavia.pdfreader.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.delegate.ReaderDelegate
import com.elvavia.pdfreader.extension.ArticleJsImpl
import com.elvavia.pdfreader.extension.BrightnessLookup
import com.elvavia.pdfreader.extension.ReaderActivityDelegateImpl
import com.elvavia.pdfreader.extension.ReaderActivityMenuImpl
import com.elvavia.pdfreader.extension.SplitViewDelegateImpl
import com.elvavia.pdfreader.extension.aboutAlertDialog
import com.elvavia.pdfreader.extension.changeScreenBrightness
import com.elvavia.pdfreader.extension.cleanBonusClosure
import com.elvavia.pdfreader.extension.closeReader
import com.elvavia.pdfreader.extension.currentScreenBrightness
import com.elvavia.pdfreader.extension.openBonuses
import com.elvavia.pdfreader.extension.openSplitView
import com.elvavia.pdfreader.extension.popUpHelp
import com.elvavia.pdfreader.extension.setArticleSegmentTitle
import com.elvavia.pdfreader.extension.setMyBookMarkMenuItem
import com.elvavia.pdfreader.extension.updateView
import com.elvavia.pdfreader.pdffragment.PDFAnalytics
import com.elvavia.pdfreader.pdffragment.PDFFragment
import com.elvavia.pdfreader.pdffragment.openSettings
import com.pspdfkit.analytics.AnalyticsClient
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job

class ReaderActivity: AppCompatActivity() {


    var readerDelegate: WeakReference<ReaderDelegate>? = null
    var readerBonusDelegate : WeakReference<ReaderBonusDelegate>? = null
    /**
     * Every read clears whatever reference the backing field held and returns a new weak reference
     * to fragarticle, so reads always follow the current fragarticle rather than a value once
     * assigned here.
     */
    internal var weakFragArt : WeakReference<ArticleXmlFragment>? = null
        get() {
            field?.clear()
            return WeakReference(fragarticle)
        }
    /**
     * Same pattern as weakFragArt: each read returns a fresh weak reference to the current
     * fragpdf.
     */
    internal var weakFragPdf : WeakReference<PDFFragment>? = null
        get() {
            field?.clear()
            return WeakReference(fragpdf)
        }
    /**
     * Weak reference to this activity, passed to every helper built here and cleared in onDestroy.
     */
    internal val weakContext = WeakReference(this)
    /**
     * Defines if Bonus Menu is Visible
     */
    internal var displayBonus: Boolean = false
    /**
     * Store the current coroutine associated with the activity
     */
    internal var couroutineJob: Job? = null





    /**
     * Define some specific behaviors for Article Segmented Control
     */
    internal var fragarticle: ArticleXmlFragment? = null
        set(value) {
            // A non-null fragment receives the shared article analytics and the reader's theme
            // before it is stored; the theme is null when the reader delegate is absent or already
            // collected.
            if (value != null) {
                value.analytics = articleAnalytics
            }
            if(value != null){
                value.themeRxe = readerDelegate?.get()?.themeRxe()
            }
            field = value
        }

    private val articleAnalytics: ArticleAnalyticsDelegate by lazy {
        XMLAnalytics(weakContext)
    }

    /**
     * Define some specific behaviors for PDF Segmented Control
     */
    internal var fragpdf: PDFFragment? = null
        set(value) {
            (readerPdfAnalytics.get() as? PDFAnalytics)?.attachAnalytics()
            field = value
        }



    /**
     * The PDFAnalytics created here is reached only through this weak reference; callers cast
     * get() with as?, so a cleared reference turns the attach and detach calls into no-ops.
     */
    internal val readerPdfAnalytics : WeakReference<AnalyticsClient> by lazy {
        WeakReference(PDFAnalytics(weakContext))
    }


    /**
     * Adds the fragment to the container hidden and outside the back stack, and does nothing if
     * the manager already holds it; the readingMode setter does the showing later.
     */
    internal fun addFragment(frag: Fragment) {
        if (supportFragmentManager.fragments.contains(frag) == true) return
        supportFragmentManager.beginTransaction()
            .add(R.id.container, frag)
            .disallowAddToBackStack()
            .hide(frag)
            .commit()
    }



    var sharedIsEnabled : Boolean = false
        set(value) {
            // The safe call skips the button update when the view is not found, but the field is
            // still stored.
            findViewById<AppCompatButton>(R.id.btn_shared)?.isEnabled = value
            field = value
        }

    /**
     * Returns true only when the reader delegate exists, its fileUrl is non-null and the delegate
     * impl resolves; for a dly archive the result also depends on dlyDataProvider.isOpen(). The
     * final warning covers a null reader, a null url and a missing impl alike.
     */
    private fun isReaderOpen(): Boolean {
        val weakReader = readerDelegate
        if (weakReader == null)
        {
            Logger.log(Log.WARN, "Reader Delegate is null")
            return false
        }
        val reader: ReaderDelegate? = weakReader.get()
            val fileUrl = reader?.fileUrl()
            if (fileUrl != null)
            {
                val impl = readerInterface.get()
                if (impl != null)
                {
                    return if(impl.isDlyArchive()) impl.dlyDataProvider.isOpen() else true
                }
            }
        Logger.log(Log.WARN, "Reader file uri is null")
        return false
    }

    /**
     * For each fragment still held by the manager, pops the back stack and removes the fragment
     * with commitNow, so removal finishes before the caller re-adds fragments or finishes the
     * activity.
     */
    fun clearFragments()
    {
        val pdfF = weakFragPdf?.get()
        if(pdfF != null)
        {
            if(supportFragmentManager.fragments.contains(pdfF) == true)
            {
                supportFragmentManager.popBackStackImmediate()
                supportFragmentManager.beginTransaction().remove(pdfF).commitNow()
            }
        }
        val articleF = weakFragArt?.get()
        if(articleF != null)
        {
            if(supportFragmentManager.fragments.contains(articleF) == true)
            {
                supportFragmentManager.popBackStackImmediate()
                supportFragmentManager.beginTransaction().remove(articleF).commitNow()
            }
        }
    }


    /**
     * Hands data and delegates to the TOC and split view activities when they are created
     */
    private var lifeListener : ReaderActivityCycleLifeListener? = object : ReaderActivityCycleLifeListener() {
        // Registered on the Application, so this runs for every activity created in the app; only
        // TocActivity and SplitViewActivity are handled, and the TocActivity branch requires the
        // article fragment and its dlyXmlDataProvider to exist.
        override fun onActivityCreated(p0: Activity, bundle: Bundle?) {
            (p0 as? TocActivity)?.let {
                it.provider = WeakReference(weakFragArt!!.get()!!.dlyXmlDataProvider!!)
                it.changePageDelegate = WeakReference(readerInterface.get())
            }
            (p0 as? SplitViewActivity)?.let {
                it.delegate = WeakReference(splitViewDelegate)
            }
        }
    }

    /**
     * Defines the Reading Mode
     */
    internal var readingMode: ModeType = ModeType.PDF
        set(value) {
            // A single transaction hides one fragment, shows the other and picks the menu resource
            // inflated by onCreateOptionsMenu; it is committed immediately so the swap is complete
            // before the entity count is refreshed.
            val trans = supportFragmentManager.beginTransaction()
            when (value) {
                ModeType.ARTICLE ->
                    {
                        menuId = R.menu.article_menu
                        weakFragPdf?.get()?.let { trans.hide(it) }
                        weakFragArt?.get()?.let { trans.show(it) }
                    }
                else ->
                    {
                        menuId = R.menu.pdf_menu
                        weakFragArt?.get()?.let { trans.hide(it) }
                        weakFragPdf?.get()?.let { trans.show(it) }
                    }
            }
            trans.commitNowAllowingStateLoss()
            field = value
            val impl = readerInterface.get()
            if(impl != null && impl.isDlyArchive())
            {
                // Counts entities whose pages contain any page of the saved state. When state or
                // its pages are null, any() yields null, the comparison is false and the count is
                // 0, which disables the article tab.
                numberOfEntity = impl.xmlProvider.entities.filter { arg -> state?.pages?.any { arg.page.contains(it.toBase1()) } == true }.size
            }
        }

    /**
     * Articles informations provider
     */
    internal val readerInterface : WeakReference<ReaderActivityDelegateImpl> by lazy {
        WeakReference(readerActivityDelegate)
    }

    // The activity keeps its delegates: held by weak references alone, a collection would drop them.
    private val readerActivityDelegate by lazy { ReaderActivityDelegateImpl(weakContext) }
    private val readerActivityMenu by lazy { ReaderActivityMenuImpl(weakContext) }
    private val splitViewDelegate by lazy { SplitViewDelegateImpl(weakContext) }

    internal val articleJsInterface :JavascriptActionDelegate by lazy {
        ArticleJsImpl(weakContext)
    }

    internal val readerMenuDelegateImpl : WeakReference<ReaderActivityMenuImpl> by lazy  {
        WeakReference(readerActivityMenu)
    }



    /**
     * Chosen by the readingMode setter and read when the options menu is inflated; PDF is the
     * default.
     */
    internal var menuId = R.menu.pdf_menu

    /**
     * Number of article in current reading state
     */
    internal var numberOfEntity = -1
        set(value) {
            // Tab index 3 is clickable only for a positive count, so both the initial -1 and 0
            // disable it. In ARTICLE mode the title is set without the count, otherwise with it.
            findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)?.view?.isClickable = value > 0
            when (readingMode) {
                ModeType.ARTICLE -> setArticleSegmentTitle()
                else -> setArticleSegmentTitle(value)
            }
            field = value
        }

    // Properties relates to reading state
    internal var state : ReaderState? = null
    internal var newstate: ReaderState? = null
            get() {
                // Each read rebuilds the state from the displayed pages, their labels, the mode
                // and the article's current entity, overwriting any assigned value. It requires
                // the delegate impl and the PDF fragment to be reachable.
                val lp = getCurrentPageList()
                field = ReaderState(
                    lp,
                    readerInterface.get()!!.pageLabels(lp),
                    readingMode,
                    weakFragArt?.get()?.currentEntity
                )
                return field
            }




    internal fun getTocType(): TocType
    {
        // The != false test passes both for a dly archive and when the impl is gone. JSON is
        // returned only when the article provider has v3 content, at least one entity and a
        // non-empty toc.json; every other case gives NONE.
        if (readerInterface.get()?.isDlyArchive() != false)
        {
            val provider = weakFragArt?.get()?.dlyXmlDataProvider
            if (provider?.hasXmlV3Content == true && provider.allentities.isNotEmpty()) {
                if (provider.getSubFile("toc.json").isNotEmpty()) {
                    return TocType.JSON
                }
            }
            return TocType.NONE
        }
        return TocType.NONE

    }

    /**
     * Pages currently displayed by the PDF fragment
     */

    fun getCurrentPageList() : List<Int>
    {
        // Throws a NullPointerException when the PDF fragment reference is empty.
        return weakFragPdf?.get()!!.currentPage()
    }


    private fun attachFragments() {
        // PDF is added before the article; both start hidden, and a second call adds neither
        // again.
        addFragment(weakFragPdf!!.get() as Fragment)
        addFragment(weakFragArt!!.get() as Fragment)
    }


    /**
     * Touches inside the top bar, the bottom bar or a view tagged remoteView go straight to normal
     * dispatch. Only other touches, and a null event, are also fed to the menu gesture detector
     * first. One Rect is reused for each bounds test.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        val rootView: ConstraintLayout = findViewById(R.id.rootView)
        val remoteView: View? = rootView.findViewWithTag("remoteView")
        val topContainer : ConstraintLayout = findViewById(R.id.top_container)
        val bottomContainer : ConstraintLayout = findViewById(R.id.bottom_container)

        if (event != null)
        {
            // Ignore touch event on menu bars
            val r = Rect()
            topContainer.getGlobalVisibleRect(r)
            if (r.contains(event.x.toInt(), event.y.toInt()))
            {
                return super.dispatchTouchEvent(event)
            }
            bottomContainer.getGlobalVisibleRect(r)
            if (r.contains(event.x.toInt(), event.y.toInt()))
            {
                return super.dispatchTouchEvent(event)
            }
            if (remoteView != null)
            {
                remoteView.getGlobalVisibleRect(r)
                r.contains(event.x.toInt(), event.y.toInt())
                if (r.contains(event.x.toInt(), event.y.toInt()))
                {
                    return super.dispatchTouchEvent(event)
                }
            }
        }



        readerMenuDelegateImpl.get()?.gestureDetectorCompat?.onTouchEvent(event)



        return super.dispatchTouchEvent(event)
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts in PDF mode and switches to ARTICLE only when the delegate asks to open with rxe
        // and the provider has entities, so that case runs two fragment transactions.
        readingMode = ModeType.PDF
        if (readerDelegate?.get()?.openReaderWithRxe() == true)
        {
            val rxProvider = readerInterface.get()!!.xmlProvider
            if (rxProvider.allentities.isNotEmpty())
            {
                readingMode = ModeType.ARTICLE
            }
        }
        // The view refresh, bonus opening and state update run after the mode is final, so they
        // see the chosen menu and fragment.
        updateView()
        openBonuses()
        readerInterface.get()?.needUpdateState()

    }

    override fun onBackPressed() {
        // Fragment removal and finishing are queued on the UI thread before the default back
        // handling runs.
        closeActivity()
        super.onBackPressed()
    }

    internal fun closeActivity() {
        // Logs the closure, then on the UI thread removes the fragments and finishes with a
        // slide-down exit animation.
        Logger.closeReader()
        runOnUiThread {
            clearFragments()
            finishAfterTransition()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments are created and the lifecycle listener is registered before
        // super.onCreate. Passing null to super means no saved fragment state is restored.
        sharedIsEnabled = false
        (applicationContext as Application).registerActivityLifecycleCallbacks(lifeListener)
        fragpdf = PDFFragment()
        fragarticle = ArticleXmlFragment()
        super.onCreate(null)
        setContentView(R.layout.activity_reader)
        // A reader that is not open ends the activity here, before the brightness change and the
        // loading screen.
        if (!isReaderOpen())
        {
            finish()
            return
        }
        window?.let {
            val x = currentScreenBrightness(this)
            // The lookup result is divided by 100 to fit the window brightness scale from 0 to 1;
            // for example, a lookup result of 50 gives 0.5.
            changeScreenBrightness(it, BrightnessLookup.lookup(x, true).toFloat() / 100)
        }



        val loadingIntent = Intent(this, LoadingReaderActivity::class.java).also {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Request code 9999 triggers the fragment wiring in the overridden startActivityForResult
        // below.
        startActivityForResult(loadingIntent, 9999)
        overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates whichever menu the reading mode last selected.
        menuInflater.inflate(menuId, menu)
        setMyBookMarkMenuItem(menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onDestroy() {
        // Analytics are detached and the listener is unregistered before their references are
        // cleared or nulled, and exitReader is called on the reader delegate before that reference
        // is cleared.
        findViewById<ConstraintLayout>(R.id.rootView).setOnApplyWindowInsetsListener(null)
        (readerPdfAnalytics.get() as? PDFAnalytics)?.dettachAnalytics()
        cleanBonusClosure()
        (applicationContext as Application).unregisterActivityLifecycleCallbacks(lifeListener)
        state = null
        readerMenuDelegateImpl.get()?.destroy()
        title=null
        setSupportActionBar(null)
        intent = null
        lifeListener = null
        weakFragArt?.clear()
        weakFragPdf?.clear()
        readerBonusDelegate?.clear()
        readerInterface.clear()
        readerMenuDelegateImpl.clear()
        readerPdfAnalytics.clear()
        weakContext.clear()
        couroutineJob = null
        state = null
        newstate = null
        readerDelegate?.get()?.exitReader()
        readerDelegate?.clear()
        fragpdf = null
        fragarticle = null
        super.onDestroy()
        Runtime.getRuntime().gc()
    }



    /**
     * Actions performeds when a Menu button has been clicked
     * @param item
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // Any menu click first cancels the stored coroutine job.
        couroutineJob?.cancel()
        when (item.itemId) {
            android.R.id.home ->
            {
                closeActivity()
            }
            R.id.help ->
            {
                readerInterface.get()?.returnToRead()
                val helpIntent = Intent(this, HelpActivity::class.java)
                startActivity(helpIntent)
                overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
            }
            R.id.about ->
            {
                aboutAlertDialog()
            }
            R.id.bonus ->
            {
                // Opens the bonuses and rebuilds the menu so the bonus item's visibility is
                // checked again.
                openBonuses()
                // Rebuild the menu so the bonus item's visibility is evaluated again
                invalidateOptionsMenu()
            }
            R.id.option ->
            {
                weakFragPdf?.get()?.let {
                    it.openSettings()
                }
            }
            R.id.mybookmark ->
            {
                openSplitView(SplitViewType.BOOKMARK)
            }
            else ->
            {
                // Items not handled above go to the article fragment outside PDF mode and to the
                // PDF fragment otherwise; the superclass result is returned in every case.
                val weakA = weakFragArt
                if (weakA != null && readingMode != ModeType.PDF)
                {
                    weakA.get()?.onOptionsItemSelected(item)
                }
                else
                {
                    weakFragPdf?.get()?.onOptionsItemSelected(item)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onPrepareOptionsPanel(view: View?, menu: Menu): Boolean {
        // Bonus item visibility follows displayBonus; returning true lets the panel be shown.
        menu.findItem(R.id.bonus).isVisible = displayBonus
        return true
    }

    override fun onResume() {
        super.onResume()
        // Restores the status bar style and refreshes the views each time the activity returns to
        // the foreground.
        readerMenuDelegateImpl.get()?.restoreStatusBarStyle()
        updateView()
    }

    override fun onStart() {
        super.onStart()
        val tv = findViewById<TextView>(R.id.toolbar_title)
        // The toolbar is installed as the action bar on every start; its own title is hidden in
        // favour of the toolbar_title text, and the home arrow leads to closeActivity.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(false)
            it.setHomeAsUpIndicator(R.drawable.lecteur_arrow_down)
            it.setDisplayHomeAsUpEnabled(true)
        }
        tv.text = readerDelegate?.get()?.documentTitle()
    }

    override fun onStop() {
        super.onStop()
        // Forwards the stop to both fragments when their references resolve.
        weakFragPdf?.get()?.onStop()
        weakFragArt?.get()?.onStop()
    }

    /**
     * Register PdfFragment and ArticleXmlFragment and attach them to ReaderActivity
     * @param intent
     * @param requestCode
     */
    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)



        // Runs only for the loading request: it removes stale fragments, gives both fragments the
        // delegate impl and the article its JS bridge, attaches them hidden and hides the bar
        // menu.
        if (requestCode == 9999)
        {
            clearFragments()
            weakFragPdf?.get()?.delegate = readerInterface.get()
            weakFragArt?.get()?.delegate = readerInterface.get()
            weakFragArt?.get()?.jsDelegate = articleJsInterface
            attachFragments()
            readerMenuDelegateImpl.get()?.barMenuVisibility = false
            val prefs = readerInterface.get()?.prefs
            // First open management
            if (prefs?.getBoolean("READER_FIRST_OPEN",true) != false)
            {
                prefs?.also {
                    popUpHelp()
                }
            }



        }
    }


}
