/*
 * Drives the reader screen's top and bottom menu bars and the mode tabs, reaching ReaderActivity
 * only through a weak reference. Most entry points resolve the activity first and do nothing if it
 * is gone. toggleMenu cancels any pending job, then posts a delayed main-thread coroutine that
 * either animates the bars through toggleBars or just flips barMenuVisibility, and then restyles
 * the system bars to match. The tab listener switches between TOC, split view, PDF and article
 * modes, and setSegmentControl re-marks the current mode's tab, with its listener removed while it
 * does so. Settings and accessibility callbacks pass changes on to the PDF and article fragments,
 * and destroy detaches every listener and clears the references.
 */
package com.elvavia.pdfreader.extension

import android.graphics.Insets
import android.graphics.PointF
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import com.google.android.material.tabs.TabLayout
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.AccessibilityBottomSheetDialogFragment
import com.elvavia.pdfreader.AccessibilityChanged
import com.elvavia.pdfreader.MenuGesture
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.TocType
import com.elvavia.pdfreader.articlefragment.*
import com.elvavia.pdfreader.delegate.MenuAction
import com.elvavia.pdfreader.pdffragment.*
import com.elvavia.pdfreader.toBase0
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.ui.settings.SettingsModePicker
import java.lang.ref.WeakReference
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ReaderActivity interface menu control
 */
@OptIn(DelicateCoroutinesApi::class)
class ReaderActivityMenuImpl(val weakActivity: WeakReference<ReaderActivity>) : MenuAction
{
    // Built in init only if the activity is still alive, and nulled again in destroy, so callers
    // must handle null.
    var gestureDetectorCompat: GestureDetectorCompat? = null

    // Maps tab positions to actions: 0 TOC, 1 split view, 2 PDF, 3 article. Only tabs 2 and 3 can
    // change readingMode. Tabs 0, 1 and 3 do their work in a coroutine posted to the main thread,
    // so that work runs after this callback has returned. destroy sets this to null, and
    // setSegmentControl then stops re-attaching it.
    internal var segmentControlListener: TabLayout.OnTabSelectedListener? = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            weakActivity.get()?.let { activity ->
                (activity.readerInterface.get() as ReaderActivityDelegateImpl?)?.tapOnAction()
                tab?.let {
                    when (tab.position) {
                        0 -> {
                            // TOC
                            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main)
                            {
                                // readingMode is not changed for the TOC tab. After 50 ms,
                                // setSegmentControl re-marks the tab for the current mode (2 or
                                // 3), and only then does the TOC open.
                                delay(50)
                                (activity.readerMenuDelegateImpl.get() as ReaderActivityMenuImpl?)?.setSegmentControl()
                                activity.openToc()
                            }
                        }
                        1 -> {
                            // SplitView
                            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main)
                            {
                                // Same order as the TOC tab: re-mark the current mode's tab first,
                                // then open the split view.
                                delay(50)
                                (activity.readerMenuDelegateImpl.get() as ReaderActivityMenuImpl?)?.setSegmentControl()
                                activity.openSplitView()
                            }
                        }
                        // The PDF tab sets the mode at once, with no coroutine, because the tab
                        // already selected matches the new mode.
                        2 -> {
                            // PDF
                            activity.readingMode = ModeType.PDF
                        }
                        3 -> {
                            // Article
                            kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main)
                            {
                                // Nothing happens when there are no entities. One entity switches
                                // straight to article mode. With several, a TOC in the XML
                                // provider opens the filtered TOC and leaves the mode alone. For
                                // example, numberOfEntity 3 with hasToc true calls
                                // openFilteredToc.
                                if (activity.numberOfEntity > 0) {
                                    if (activity.numberOfEntity == 1) {
                                        activity.readingMode = ModeType.ARTICLE
                                    } else {
                                        if ((activity.readerInterface.get() as ReaderActivityDelegateImpl?)!!.xmlProvider.hasToc) {
                                            activity.openFilteredToc()
                                        } else {
                                            activity.readingMode = ModeType.ARTICLE
                                        }
                                    }
                                    // The resync runs only when at least one entity exists. After
                                    // a filtered TOC opens, it puts the selection back on the
                                    // unchanged mode's tab.
                                    delay(50)
                                    (activity.readerMenuDelegateImpl.get() as ReaderActivityMenuImpl?)?.setSegmentControl()
                                }
                            }
                        }
                    }
                    // Runs for every tab as soon as the tab is selected, before any coroutine
                    // posted above has run. For tab 3, updateView therefore still sees the earlier
                    // reading mode.
                    activity.updateView()
                    activity.state?.let {
                        activity.updateBonus(it)
                    }
                }
            }
        }
        // Only new selections act, so tapping the tab that is already selected triggers nothing.
        override fun onTabUnselected(tab: TabLayout.Tab?) {

        }
        override fun onTabReselected(tab: TabLayout.Tab?) {

        }
    }

    // Handed to the accessibility bottom sheet. Size and font changes go only to the live article
    // fragment, and theme changes are also saved to the PDF prefs. destroy nulls it, and after
    // that the accessibility button no longer opens the sheet.
    private var accessibilityChanged: AccessibilityChanged? = object : AccessibilityChanged {
        override fun onSizeChanged(size: Int) {
            weakActivity.get()?.let { activity ->
                activity.weakFragArt?.let {frag ->
                    frag.get()?.let {
                        it.changeFontSize(size)
                    }
                }
            }
        }
        override fun onFontDysActivated(activated: Boolean) {
            weakActivity.get()?.let { activity ->
                activity.weakFragArt?.let {frag ->
                    frag.get()?.let {
                        it.activeDysFonts(activated)
                    }
                }
            }
        }

        // The theme is saved through configurationInterface first, even if the activity has gone.
        // The article fragment re-applies its appearance only when the delegate reports
        // isDlyArchive.
        override fun onThemeChanged(themeMode: ThemeMode) {
            configurationInterface.OnThemeChange(themeMode)
            weakActivity.get()?.let { activity ->
                if ((activity.readerInterface.get() as ReaderActivityDelegateImpl?)!!.isDlyArchive()) {
                    activity.weakFragArt?.let { frag ->
                        frag.get()?.let {
                            it.appearanceMode()
                        }
                    }
                }
            }
        }

        // Reads the current article aloud, or stops.
        override fun onActiveTTS(active: Boolean) {
            // If any link in the activity, fragment chain is missing, the call is skipped.
            weakActivity.get()?.weakFragArt?.get()?.readAloud(active)
        }
    }

    // Each PDF setting is saved with savePrefs under a fixed key, holding the enum constant's
    // name. For example, OnScrollModeChange(PageScrollMode.CONTINUOUS) stores "CONTINUOUS" under
    // "SCROLL_MODE". Each handler expects weakFragPdf to be set whenever the activity is alive.
    internal val configurationInterface = object: SettingsModePicker.OnModeChangedListener {
        override fun OnPageLayoutChange(mode: PageLayoutMode)
        {
            weakActivity.get()?.let { activity ->
                activity.weakFragPdf!!.get()?.let {
                    it.savePrefs("LAYOUT_MODE", mode.name)
                }
            }
        }

        override fun OnScrollModeChange(mode: PageScrollMode)
        {
            weakActivity.get()?.let { activity ->
                activity.weakFragPdf!!.get()?.let {
                    it.savePrefs("SCROLL_MODE", mode.name)
                }
            }
        }

        override fun OnThemeChange(theme: ThemeMode)
        {
            weakActivity.get()?.let { activity ->
                activity.weakFragPdf!!.get()?.let {
                    it.savePrefs("THEME_MODE", theme.name)
                }
            }
        }

        override fun OnScrollDirectionChange(direction: PageScrollDirection)
        {
            weakActivity.get()?.let { activity ->
                activity.weakFragPdf!!.get()?.let {
                    it.savePrefs("SCROLL_DIRECTION", direction.name)
                }
            }
        }

        override fun OnScreenTimeoutChange(timeout: Long)
        {

        }
    }

    private var menuGesture : MenuGesture? = null

    // Each animation loads on first use through the weak reference, so the first access needs a
    // live activity. topBarUp and bottomBarDown hide the bars, and topBarDown and bottomBarUp show
    // them.
    private val topBarUp : Animation by lazy {  AnimationUtils.loadAnimation(weakActivity.get()!!, R.anim.topbar_up) }
    private val bottomBarDown : Animation by lazy { AnimationUtils.loadAnimation(weakActivity.get()!!, R.anim.bottombar_down) }
    private val topBarDown : Animation by lazy { AnimationUtils.loadAnimation(weakActivity.get()!!, R.anim.topbar_down) }
    private val bottomBarUp : Animation by lazy { AnimationUtils.loadAnimation(weakActivity.get()!!, R.anim.bottombar_up) }

    // If the activity is already gone, nothing is set up and gestureDetectorCompat stays null. The
    // insets lambda sizes the top bar first and the bottom bar second, from the same WindowInsets.
    // destroy removes this listener from rootView.
    init {
        weakActivity.get()?.let { activity ->
            menuGesture = MenuGesture(this)
            // MenuGesture is given this menu as its target, and the same object is also registered
            // as the double-tap listener.
            gestureDetectorCompat = GestureDetectorCompat(activity, menuGesture!!)
            gestureDetectorCompat?.setOnDoubleTapListener(menuGesture)
            val rootView = activity.findViewById<ConstraintLayout>(R.id.rootView)
            setUpWindowInsetsListener(rootView)
            {
                resizeTopBar(activity, it)
                applyWindowInsets(it)
            }
        }
    }

    // The getter reads only the top container, which works because the setter always changes both
    // containers together. Hiding uses INVISIBLE, so the bars keep their layout space. Showing
    // calls setSegmentControl before the bars become visible. Both directions need a live
    // activity.
    internal var barMenuVisibility: Boolean
        get() = weakActivity.get()!!.findViewById<ConstraintLayout>(R.id.top_container).visibility == View.VISIBLE
        set(value) {
            if (!value)
            {
                weakActivity.get()!!.findViewById<ConstraintLayout>(R.id.top_container)?.visibility = View.INVISIBLE
                weakActivity.get()!!.findViewById<ConstraintLayout>(R.id.bottom_container)?.visibility = View.INVISIBLE
            }
            else
            {
                // update segment control before show it
                setSegmentControl()
                weakActivity.get()!!.findViewById<ConstraintLayout>(R.id.top_container)?.visibility = View.VISIBLE
                weakActivity.get()!!.findViewById<ConstraintLayout>(R.id.bottom_container)?.visibility = View.VISIBLE
            }
        }

    override fun horizontalSwipe(point: PointF)
    {
        // A horizontal swipe hides the bars after 2000 ms. A vertical swipe hides them at once.
        handleSwipe(point, 2000)
    }

    override fun verticalSwipe(point: PointF)
    {
        handleSwipe(point)
    }

    // Can only hide the bars, never show them. It acts only while the bars are visible and the
    // touch lies above the bottom container's top edge. For example, with the container at y 1800,
    // a swipe at y 1900 is ignored and one at y 600 hides the bars.
    fun handleSwipe(point: PointF, delay : Long = 0)
    {
        weakActivity.get()?.let { activity ->
            val bottomView = activity.findViewById<ConstraintLayout>(R.id.bottom_container)
            // only a swipe above the bottom bar hides the visible menu
            if (barMenuVisibility && !(point.y >= bottomView.y)) {
                toggleMenu(true, delay)
            }
        }
    }

    /**
     * Clean menu before closing
     */
    fun destroy() {
        // Clean WindowInsets data
        val rootView = weakActivity.get()?.findViewById<ConstraintLayout>(R.id.rootView)
        rootView?.setOnApplyWindowInsetsListener(null)
        // Clean Segment Control
        val segmentControl = weakActivity.get()?.findViewById<TabLayout>(R.id.segmentControl)
        // The listener must be removed while its reference still exists, because once it is nulled
        // it can no longer be detached.
        segmentControlListener?.let {
            segmentControl?.removeOnTabSelectedListener(it)
        }
        segmentControl?.removeAllTabs()
        // With both references nulled, setSegmentControl and the accessibility button stop acting
        // on this menu.
        segmentControlListener = null
        accessibilityChanged = null
        // Clean bottom bar
        weakActivity.get()?.findViewById<AppCompatButton>(R.id.btn_accessibility)?.setOnClickListener(null)
        weakActivity.get()?.findViewById<AppCompatButton>(R.id.btn_search)?.setOnClickListener(null)
        weakActivity.get()?.findViewById<AppCompatButton>(R.id.btn_bookmark)?.setOnClickListener(null)
        weakActivity.get()?.findViewById<AppCompatButton>(R.id.btn_shared)?.setOnClickListener(null)

        // The detector keeps no callback to this menu after this point.
        gestureDetectorCompat?.setOnDoubleTapListener(null)
        gestureDetectorCompat = null
        menuGesture = null
    }

    // The animation starts before the visibility changes, so the hide animations play and then the
    // setter marks both containers INVISIBLE. Showing goes through the setter, which refreshes the
    // tabs first. The system bar style always follows the new state.
    fun toggleBars() {
        weakActivity.get()?.let { activity ->
            val top = activity.findViewById<ConstraintLayout>(R.id.top_container)
            val bottom = activity.findViewById<ConstraintLayout>(R.id.bottom_container)
            val visible = if (barMenuVisibility) {
                top?.startAnimation(topBarUp)
                bottom?.startAnimation(bottomBarDown)
                false
            } else {
                top?.startAnimation(topBarDown)
                bottom?.startAnimation(bottomBarUp)
                true
            }
            barMenuVisibility = visible
            setUISystemBarStyle(barMenuVisibility, activity.window)
        }
    }

    /**
     * Restore the system bars style matching the menu visibility
     */
    fun restoreStatusBarStyle() {
        weakActivity.get()?.let { activity ->
            setUISystemBarStyle(barMenuVisibility, activity.window)
        }
    }

    // The listener stays detached while the tabs are updated, so a change to the selection does
    // not reach it. Afterwards it is re-attached once.
    fun setSegmentControl() {
        weakActivity.get()?.let { activity ->
            val segmentControl = activity.findViewById<TabLayout>(R.id.segmentControl)
            segmentControlListener?.let {
                segmentControl.removeOnTabSelectedListener(it)
            }
            // Article mode marks tab 3, and every other mode marks tab 2.
            when(activity.readingMode) {
                ModeType.ARTICLE -> {
                    // Article
                    activity.segmentControlAt(3)
                }
                else -> {
                    // PDF
                    activity.segmentControlAt(2)
                }
            }
            // The TOC tab appears only for TocType.JSON and is GONE for any other type.
            when(activity.getTocType()) {
                TocType.JSON -> {
                    // TOC
                    segmentControl.getTabAt(0)?.view?.let {
                        it.visibility = View.VISIBLE
                    }
                }
                else -> {
                    // TOC
                    segmentControl.getTabAt(0)?.view?.let {
                        it.visibility = View.GONE
                    }
                }
            }
            // Article
            activity.weakFragArt?.get()?.let { article ->
                if (article.dlyXmlDataProvider?.hasXmlV3Content == true) {
                    // enable Tab
                    segmentControl.getTabAt(3)?.view?.let {
                        // Tab 3 is shown only when the provider reports hasXmlV3Content true, and
                        // a null provider hides it. With no live article fragment, neither branch
                        // runs and the tab keeps its earlier visibility.
                        it.visibility = View.VISIBLE
                    }
                } else {
                    // Disable Tab
                    segmentControl.getTabAt(3)?.view?.let {
                        it.visibility = View.GONE
                    }
                }
            }
            activity.refreshNumberOfArticle() // update segment control number of article if needed
            // The listener is removed before it is added, so repeated calls never register it
            // twice.
            segmentControlListener?.let {
                segmentControl.removeOnTabSelectedListener(it)
                segmentControl.addOnTabSelectedListener(it)
            }
        }
    }

    // Each button's handler is cleared and then set again, so calling this again replaces the
    // handlers instead of stacking them. destroy clears the same four buttons.
    fun setBottomBar() {
        weakActivity.get()?.let { activity ->
            activity.findViewById<AppCompatButton>(R.id.btn_accessibility)?.setOnClickListener(null)
            activity.findViewById<AppCompatButton>(R.id.btn_accessibility)?.setOnClickListener {
                openAccessibilitySettings(activity = activity, menu = this, view = it)
            }
            activity.findViewById<AppCompatButton>(R.id.btn_search)?.setOnClickListener(null)
            activity.findViewById<AppCompatButton>(R.id.btn_search)?.setOnClickListener {
                openSearch(activity = activity, view = it)
            }
            activity.findViewById<AppCompatButton>(R.id.btn_bookmark)?.setOnClickListener(null)
            activity.findViewById<AppCompatButton>(R.id.btn_bookmark)?.setOnClickListener {
                toggleBookmark(activity = activity, view = it)
            }
            activity.findViewById<AppCompatButton>(R.id.btn_shared)?.setOnClickListener(null)
            activity.findViewById<AppCompatButton>(R.id.btn_shared)?.setOnClickListener {
                shareDocument(activity = activity, view = it)
            }
        }
    }

    // couroutineJob lives on the activity and is cancelled first, so only the latest request runs.
    // For example, a horizontal swipe schedules a hide in 2000 ms; a toggleMenu call with delay 0
    // before then cancels it and runs immediately.
    override fun toggleMenu(trigger: Boolean, delay : Long) {
        weakActivity.get()?.let { activity ->
            activity.couroutineJob?.cancel()
            activity.couroutineJob = kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main)
            {
                delay(delay)
                this@ReaderActivityMenuImpl.onSystemBarsVisibilityChanged(trigger)
            }
        }
    }

    // With trigger false, the visibility flips at once without animation. With trigger true,
    // toggleBars animates the change. Both paths end with the system bars styled for the new
    // state.
    fun onSystemBarsVisibilityChanged(trigger: Boolean)
    {
        if (!trigger) {
            barMenuVisibility = !barMenuVisibility
            setUISystemBarStyle(barMenuVisibility, weakActivity.get()!!.window)
        } else {
            toggleBars()
        }
    }

    // newInsets returns an Insets on API 30 and above and a Rect below, and the casts follow that
    // split. The bottom container's height is the bar height plus the bottom inset. For example, a
    // 56 px bar with a 48 px inset gives 104 px. The bar's margins come from setMargins using the
    // same insets.
    fun applyWindowInsets(windowInsets: WindowInsets)
    {
        weakActivity.get()?.let { activity ->
            val bottomContainer = activity.findViewById<ConstraintLayout>(R.id.bottom_container)
            val bottomBar = activity.findViewById<ConstraintLayout>(R.id.bottomBar)
            val insets = newInsets(windowInsets)

            bottomContainer.layoutParams.height = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) (insets as android.graphics.Insets).bottom + bottomBar.layoutParams.height else (insets as Rect).bottom + bottomBar.layoutParams.height
            bottomBar.layoutParams = setMargins(insets, bottomBar.layoutParams as ConstraintLayout.LayoutParams)
        }
    }

    // The sheet opens only while accessibilityChanged is non-null, that is, before destroy, and it
    // receives the current reading mode. A logger event is sent only when the state supplies
    // infos.
    private fun openAccessibilitySettings(activity: ReaderActivity, menu: ReaderActivityMenuImpl, view: View)
    {
        (activity.readerInterface.get() as ReaderActivityDelegateImpl?)?.tapOnAction()
        menu.accessibilityChanged?.let { changed ->
            val frag = AccessibilityBottomSheetDialogFragment(changed, activity.readingMode)
            frag.show(activity.supportFragmentManager, "BottomSheet")
        }
        activity.state?.infosForLogger()?.let { infos ->
            Logger.event("nil", infos, "accessibility", "open_settings")
        }
    }

    private fun openSearch(activity: ReaderActivity, view: View)
    {
        (activity.readerInterface.get() as ReaderActivityDelegateImpl?)?.tapOnAction()
        // Search always goes through the PDF fragment, even in article mode.
        activity.weakFragPdf!!.get()?.search()
    }

    private fun toggleBookmark(activity: ReaderActivity, view: View)
    {
        (activity.readerInterface.get() as ReaderActivityDelegateImpl?)?.tapOnAction()
        // In article mode, the page is the first page of the current entity, converted with
        // toBase0. With no entity or pages, the method returns without changing anything. In both
        // modes the index is passed through pageIndexForReadingDirection before it is compared
        // with the bookmarks.
        val pageIndexRAW : Int
        when(activity.readingMode) {
            ModeType.ARTICLE -> {
                val entity = activity.weakFragArt!!.get()!!.currentEntity
                val index = entity?.page?.first()?.toBase0() ?: return
                pageIndexRAW = activity.weakFragPdf!!.get()!!.pageIndexForReadingDirection(index)
            }
            else -> {
                pageIndexRAW = activity.weakFragPdf!!.get()!!.pageIndexForReadingDirection(activity.weakFragPdf!!.get()!!.weakFragPsPdf!!.get()!!.pageIndex)
            }
        }

        // If a bookmark already exists on that page, it is removed by its position in the sorted
        // list. Otherwise a new one is added. The position comes from a second getBookmarksSorted
        // call, so it depends on both calls returning the same order.
        val bookMarks = activity.weakFragPdf!!.get()!!.getBookmarksSorted()
        val oldBookmark = bookMarks.firstOrNull { it.pageIndex == pageIndexRAW }
        if (oldBookmark == null) {
            activity.weakFragPdf!!.get()?.addBookmark(pageIndexRAW)
        } else {
            activity.weakFragPdf!!.get()?.getBookmarksSorted()?.indexOf(oldBookmark)?.let { index -> // 0 base
                activity.weakFragPdf!!.get()?.removeBookmarks(arrayListOf(index))
            }
        }
        // The options menu and the bookmark button are refreshed so they show the toggled state.
        activity.invalidateOptionsMenu()
        activity.refreshBookmarkButton()
    }

    private fun shareDocument(activity: ReaderActivity, view: View)
    {
        (activity.readerInterface.get() as ReaderActivityDelegateImpl?)?.tapOnAction()
        activity.shared()
    }
}
