/*
 * Extension functions on ReaderActivity and Activity that carry out the reader's menu actions: the
 * about dialog, popup windows, table-of-contents screens, the first-open help prompt, bookmark
 * button and menu item state, article counts, segment tab titles, sharing and split view. They
 * read the activity's shared state, readingMode and weak references to the PDF and article
 * fragments and delegates, and they write back numberOfEntity and view state. Several functions
 * dereference those weak references with !!, so they throw if the referenced fragment is already
 * gone.
 */
package com.elvavia.pdfreader.extension

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.HelpActivity
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.SplitViewActivity
import com.elvavia.pdfreader.SplitViewType
import com.elvavia.pdfreader.articlefragment.Entity
import com.elvavia.pdfreader.articlefragment.FilteredTocFragment
import com.elvavia.pdfreader.articlefragment.TocActivity
import com.elvavia.pdfreader.pdffragment.getBookmarksSorted
import com.elvavia.pdfreader.pdffragment.saveFirstRead
import com.elvavia.pdfreader.toBase1
import java.lang.ref.WeakReference

fun ReaderActivity.aboutAlertDialog() {

    // Builds a fresh dialog on each call. The transparent window background lets the rounded shape
    // of the about layout show instead of the default dialog frame.
    Dialog(this).apply {

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.about)

        setOnDismissListener(DialogInterface::onAboutDialogDismissed)

        val versionSubtitle: TextView? = findViewById(R.id.version)
        versionSubtitle?.text = "7.4.3\n2201031439"

        val buttonPopup: Button? = findViewById(R.id.btn_close_popup)
        buttonPopup?.setOnClickListener { v -> dismissAboutDialog(this, v) }

    }.show()
}

private fun DialogInterface.onAboutDialogDismissed() {
    // Nothing to do when the about dialog is dismissed
}

private fun dismissAboutDialog(aboutDialog: Dialog, v: View?) {
    aboutDialog.dismiss()
}

/**
 * Inflates layoutId into a popup anchored to the R.id.menu view. The popup is shown before it is
 * returned, so callers only wire up its content and dismiss it.
 */
fun Activity.displayPopupWindow(
    layoutId: Int,
    height: Int = WindowManager.LayoutParams.WRAP_CONTENT
): PopupWindow {
    val anchorView = findViewById<View>(R.id.menu)
    val popupWindow = PopupWindow(this)
    val popupView: View = layoutInflater.inflate(layoutId, null)
    popupWindow.apply {
        contentView = popupView
        width = WindowManager.LayoutParams.WRAP_CONTENT
        this.height = height
        setBackgroundDrawable(
            ContextCompat.getDrawable(
                this@displayPopupWindow,
                R.drawable.rect_white
            )
        )
        elevation = this@displayPopupWindow.resources.getDimension(R.dimen.elevation)
        // Being outside-touchable and focusable lets a tap outside the popup or the back key
        // dismiss it.
        isOutsideTouchable = true
        isFocusable = true
        showAsDropDown(anchorView, 0, 0)
        showAtLocation(popupView, Gravity.CENTER, 0, 0)
    }

    return popupWindow
}

fun ReaderActivity.openFilteredToc() {

    // Nothing opens while there is no reader state, since the filtered list is built from the
    // pages currently shown.
    val currentState = state ?: return
    val filteredTocDialog = FilteredTocFragment.newInstance(currentState.pages).apply {
        numberOfArticle = numberOfEntity
        // The data provider is set only while the article fragment is still alive. If that
        // fragment's dlyXmlDataProvider is null, the !! throws.
        weakFragArt?.get()?.let { articleFragment ->
            provider = WeakReference(articleFragment.dlyXmlDataProvider!!)
        }
        changePageDelegate = WeakReference(readerInterface.get())
    }
    filteredTocDialog.show(supportFragmentManager, "fragment_filtered_toc")

}

fun ReaderActivity.openToc() {

    val intent = Intent(this, TocActivity::class.java).apply {
        // SINGLE_TOP reuses a TocActivity already at the top of the stack instead of stacking
        // another one. The entity extra is null when no article is current.
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        putExtra("entity", weakFragArt?.get()?.currentEntity?.id)
    }
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)

    state?.let {
        Logger.event("null", it.infosForLogger(), "null", "click_summary_panel")
    }

}

fun ReaderActivity.popUpHelp() {
    val context = weakContext.get() as ReaderActivity? ?: return
    val builder = AlertDialog.Builder(context)
    builder.setMessage(R.string.READER_FIRST_OPEN)
        .setPositiveButton(R.string.READER_YES) { _, _ ->
            openHelpActivity(context)
        }
        .setNegativeButton(R.string.READER_NO, DialogInterface::onHelpDialogNegativeClick)
    builder.create()
    builder.show()
    // The first-open flag is cleared as soon as the prompt is shown, whichever button the user
    // later taps, so the prompt appears only once.
    weakFragPdf!!.get()?.saveFirstRead("READER_FIRST_OPEN", false)
}

private fun ReaderActivity.openHelpActivity(context: ReaderActivity) {
    startActivity(Intent(context, HelpActivity::class.java))
}

private fun DialogInterface.onHelpDialogNegativeClick(which: Int) {
    // Nothing to do: the dialog just closes
}

fun ReaderActivity.refreshBookmarkButton() {
    val bookmarks = weakFragPdf!!.get()!!.getBookmarksSorted()
    val bookmarkFound = bookmarks.find { bookmark ->
        when (readingMode) {
            // In article mode the bookmark's 0-based page index is converted to base 1 and
            // compared with the first page of the current article. A missing page index becomes
            // -1, so it does not match a real page number.
            ModeType.ARTICLE -> ((bookmark.pageIndex?.toBase1() ?: -1) ==
                    weakFragArt!!.get()!!.currentEntity?.page?.first())

            else -> weakFragPdf!!.get()?.let {
                // In other modes the viewer's page index is first mapped through the reading
                // direction and then compared with the bookmark's own 0-based index.
                it.pageIndexForReadingDirection(weakFragPdf!!.get()!!.weakFragPsPdf!!.get()!!.pageIndex)
            } == bookmark.pageIndex
        }
    }

    if (bookmarkFound == null) {
        //bookmark is absent
        findViewById<AppCompatButton>(R.id.btn_bookmark)?.text = getString(R.string.READER_BOOKMARK)
        findViewById<ImageView>(R.id.badge)?.visibility = View.INVISIBLE

    } else {
        //bookmark is present
        findViewById<AppCompatButton>(R.id.btn_bookmark)?.text =
            getString(R.string.READER_REMOVE_BOOKMARK)
        findViewById<ImageView>(R.id.badge)?.visibility = View.VISIBLE
    }
}


fun ReaderActivity.refreshNumberOfArticle() {

    (readerInterface.get() as ReaderActivityDelegateImpl?)?.let {
        if (it.isDlyArchive()) {
            val entities = it.xmlProvider.entities
            // Counts only the articles that touch a visible page. For example, shown pages [4, 5]
            // become base 1 pages 5 and 6, so an article on pages [6, 7] is counted. With no
            // state, no article is counted. Outside a daily archive, numberOfEntity is left
            // unchanged.
            val optimizedEntities = entities.filter { entity ->
                state?.pages?.any { index -> entity.page.contains(index.toBase1()) } ?: false
            }
            numberOfEntity = optimizedEntities.size
        }
    }
}

fun ReaderActivity.segmentControlAt(index: Int) {
    findViewById<TabLayout>(R.id.segmentControl)
        .selectTab((findViewById<TabLayout>(R.id.segmentControl)).getTabAt(index))
}

fun ReaderActivity.setArticleSegmentTitle(articleCount: Int = -1) {
    // Tab index 3 holds the article label. For example, the default -1 gives the plain label, 2
    // gives "label(2)", and 5 gives "(3+)" without the label.
    findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)?.text = when {
        articleCount > -1 -> when {
            articleCount > 3 -> "(3+)"
            else -> "${getString(R.string.READER_SEGMENTCONTROL_ARTICLE)}($articleCount)"
        }
        else -> getString(R.string.READER_SEGMENTCONTROL_ARTICLE)
    }
}


fun ReaderActivity.setMyBookMarkMenuItem(menu: Menu?) {

    val menuItem = menu?.findItem(R.id.mybookmark)
    // The item is visible only when some stored bookmark's uuid contains the uid of the open
    // document. A null menu changes nothing.
    val filteredBookmarks = weakFragPdf!!.get()!!.alldocumentsbookmark
        .filter { bookmark -> bookmark.uuid.contains(weakFragPdf!!.get()!!.weakFragPsPdf!!.get()!!.document!!.uid) }
    val bookmarksFound = filteredBookmarks.isNotEmpty()

    menuItem?.isVisible = bookmarksFound
}

fun ReaderActivity.shared() {
    val entity = when (readingMode) {
        ModeType.ARTICLE -> state?.entity
        else -> state?.pages?.let { Entity().apply {page= it.toMutableList()} }
    } ?: return

    // Every value is turned into a string by the template, so a null value becomes the text
    // "null".
    val map: Map<String, String> = entity.toMap().mapValues { "${it.value}" }

    readerDelegate?.get()?.shared(map)
}

fun ReaderActivity.openSplitView(filter: SplitViewType = SplitViewType.ALL) {
    val splitViewController = Intent(this, SplitViewActivity::class.java)
    splitViewController.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    splitViewController.putExtra("filter", filter)
    // This extra is null when the delegate is not a ReaderActivityDelegateImpl.
    splitViewController.putExtra("rtlDirection",(readerInterface.get() as ReaderActivityDelegateImpl?)?.invertedReading())

    startActivity(splitViewController);
    overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
    state?.let {
        Logger.event("null", it.infosForLogger(), "null", "open_splitview")
    }
}

fun ReaderActivity.updateView() {
    (readerMenuDelegateImpl.get() as ReaderActivityMenuImpl?)?.setSegmentControl()
    (readerMenuDelegateImpl.get() as ReaderActivityMenuImpl?)?.setBottomBar()
    // Runs after the segment control and bottom bar are refreshed, so the rebuilt options menu
    // matches the new state.
    invalidateOptionsMenu()
}
