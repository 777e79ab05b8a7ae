/*
 * Extension functions on PDFFragment that build the labels for the current page, show the settings
 * and search popups, and store reader preferences. Each popup comes from displayPopupWindow and
 * gets its picker or search listener when it is shown. The listener is removed again from the
 * popup's dismiss listener, which then clears itself. Preference writes go through the delegate,
 * so they do nothing while the delegate is null.
 */
package com.elvavia.pdfreader.pdffragment

import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import androidx.core.content.edit
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.extension.displayPopupWindow
import com.elvavia.pdfreader.extension.event
import com.pspdfkit.configuration.settings.SettingsMenuItemType
import com.pspdfkit.ui.search.PdfSearchViewModular
import com.pspdfkit.ui.settings.SettingsModePicker
import java.lang.ref.WeakReference
import java.util.EnumSet

fun PDFFragment.formatLabel(page: Int): String {
	// isParity holds when the page is past the first one and a following page exists. For example,
	// page 2 with lastPage() 10 takes the joined branch, while page 0 always gets a single label.
	val isParity = page > 0 && page+1 <= lastPage()
	if (isParity) {
		// Double page display: label all visible pages, e.g. "2-3"
		return currentPage().joinToString("-") { formatLabelSimplePage(it) }
	}
	return formatLabelSimplePage(page)
}
fun PDFFragment.formatLabelSimplePage(page: Int): String {
	// Falls back to "0" while the PSPDFKit fragment or its document is unavailable.
	return weakFragPsPdf?.get()?.document?.getPageLabel(page,true) ?: "0"
}

internal fun PDFFragment.openSettings() = activity?.let { act ->
	act.displayPopupWindow(R.layout.setting_menu)?.let { popupWindow ->
		bindSettingsPicker(this, popupWindow.contentView)
		// Dropping the listeners on dismiss keeps the closed popup from holding on to the
		// configuration interface or the picker listener.
		popupWindow.setOnDismissListener { clearSettingsListeners(popupWindow) }
		(activity as? ReaderActivity)?.state?.infosForLogger()?.let { infos ->
			Logger.event("nil", infos, "options", "open_settings")
		}
	}
}

private fun bindSettingsPicker(fragment: PDFFragment, contentView: View) {
	contentView.findViewById<SettingsModePicker>(R.id.settingsMode)?.apply {
		// Only the page layout, transition and scroll direction rows are shown.
		setItemsVisibility (
			EnumSet.of(
				SettingsMenuItemType.PAGE_LAYOUT, SettingsMenuItemType.PAGE_TRANSITION, SettingsMenuItemType.SCROLL_DIRECTION
			)
		)
		// The picker is seeded with the current modes before any listener is attached.
		setScrollMode(fragment.pageScrollDirection())
		setPageLayoutMode(fragment.pageLayoutMode())
		setTransitionMode(fragment.pageScrollMode())
		setOnModeChangedListener(null)

		(fragment.activity as? ReaderActivity)?.let { readerActivity ->
			val configListener = readerActivity.readerMenuDelegateImpl.get()?.configurationInterface
			val weakListener = WeakReference(configListener)
			setOnModeChangedListener(weakListener.get())
		}
	}
}

private fun dismissPopup(popupWindow: PopupWindow, view: View) {
	popupWindow.dismiss()
}

private fun clearSettingsListeners(popupWindow: PopupWindow) {
	popupWindow.contentView.findViewById<SettingsModePicker>(R.id.settingsMode)?.apply {
		setOnModeChangedListener(null)
	}
	popupWindow.setOnDismissListener(null)
}

private fun clearSearchListeners(popupWindow: PopupWindow) {
	popupWindow.contentView.findViewById<PdfSearchViewModular>(R.id.searchModularView)?.apply {
		setSearchViewListener(null)
	}
	popupWindow.setOnDismissListener(null)
}

internal fun PDFFragment.search() = activity?.let { act ->
	act.displayPopupWindow(R.layout.search_view, WindowManager.LayoutParams.MATCH_PARENT)?.let { popup ->
		popup.contentView.findViewById<PdfSearchViewModular>(R.id.searchModularView)?.apply {
			// The document is bound only when both the PSPDFKit fragment and its document exist.
			// Otherwise the search view is shown unbound.
			weakFragPsPdf?.get()?.let { fragment ->
				fragment.document?.let { document ->
					setDocument(document, fragment.configuration)
				}
			}
			// The listener receives both the fragment and the popup.
			setSearchViewListener(Search(this@search, popup))
			show()
			val cancelButton = findViewById<Button>(R.id.cancel)
			cancelButton?.setOnClickListener {
				dismissPopup(popup, it)
			}
		}
		// On dismiss, the search listener is cleared the same way the settings popup clears its
		// listener.
		popup.setOnDismissListener { clearSearchListeners(popup) }
	}
}

internal fun PDFFragment.savePrefs(key:String, value:String) {
	// edit {} applies the change, so the value is stored before the delegate is asked to change
	// configuration and handle the tap.
	delegate?.prefs()?.edit {putString(key, value)}
	delegate?.changeConfiguration()
	delegate?.tapOnAction()
}

internal fun PDFFragment.saveFirstRead(key:String,value:Boolean) {
	delegate?.prefs()?.edit {putBoolean(key, value)}
}
