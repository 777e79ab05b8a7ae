/*
 * Shows and hides two popup toolbars over a PdfFragment: a text selection toolbar and a
 * single-item paste toolbar, each built lazily on first use. The last one shown is held in
 * activePopupToolbar, which the dismiss and re-show calls act on. Handle drag events hide the text
 * selection toolbar and record the drag state, which blocks showTextSelectionPopup until the drag
 * ends. Re-showing waits on a cancellable 150 ms main-thread timer.
 */
package com.pspdfkit.internal.views.document

import android.graphics.PointF
import com.pspdfkit.R
import com.pspdfkit.internal.PasteManager
import com.pspdfkit.internal.SelectionHandles
import com.pspdfkit.internal.TextSelectionSpecialModeHandler
import com.pspdfkit.internal.disposeSafely
import com.pspdfkit.listeners.OnPreparePopupToolbarListener
import com.pspdfkit.ui.PdfFragment
import com.pspdfkit.ui.PopupToolbar
import com.pspdfkit.ui.toolbar.popup.PdfTextSelectionPopupToolbar
import com.pspdfkit.ui.toolbar.popup.PopupToolbarMenuItem
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Controller for text selection popup toolbar, shown whenever you select text on the screen.
 *
 * Responsible for displaying and dismissing the correct popup toolbar at the right time.
 */
internal class TextSelectionPopupController(private val fragment: PdfFragment) : SelectionHandles.DragStatusListener {

    /**
     * Created on first access through pasteToolbar, holding only the paste item whose id
     * PasteItemClickListener checks.
     */
    private val lazyPasteToolbar = lazy {
        PopupToolbar(fragment).apply {
            menuItems = listOf(
                PopupToolbarMenuItem(
                    R.id.pspdf__text_selection_toolbar_item_paste_annotation,
                    R.string.pspdf__paste
                )
            )
        }
    }

    private val lazyTextSelectionToolbar = lazy {
        // The configuration flag is read once, on first access; when it is off the value stays
        // null and every text selection method here does nothing.
        if (fragment.configuration.isTextSelectionPopupToolbarEnabled) PdfTextSelectionPopupToolbar(fragment) else null
    }
    private var popupToolbarListener: OnPreparePopupToolbarListener? = null
    /**
     * Only updated while the text selection toolbar exists; showTextSelectionPopup skips showing
     * unless it is NO_DRAG.
     */
    private var dragStatus = SelectionHandles.DragStatus.NO_DRAG
    private var activePopupToolbar: PopupToolbar? = null
    private var scheduledShowAgain: Disposable? = null

    /**
     * Dragging either handle hides the toolbar; any other status re-shows it at the current
     * selection and clears the drag state.
     */
    override fun onDragStatusChanged(handleDragStatus: SelectionHandles.DragStatus) {
        lazyTextSelectionToolbar.value?.run {
            when (handleDragStatus) {
                SelectionHandles.DragStatus.DRAGGING_LEFT -> {
                    dismiss()
                    dragStatus = SelectionHandles.DragStatus.DRAGGING_LEFT
                }
                SelectionHandles.DragStatus.DRAGGING_RIGHT -> {
                    dismiss()
                    dragStatus = SelectionHandles.DragStatus.DRAGGING_RIGHT
                }
                else -> {
                    showForSelectedText()
                    dragStatus = SelectionHandles.DragStatus.NO_DRAG
                }
            }
        }
    }

    fun scheduleShowAgain() {
        // Cancelling the previous timer means repeated calls within 150 ms fire only once, for the
        // last call.
        disposeSafely(scheduledShowAgain)
        scheduledShowAgain = Completable
            .fromAction {
                // activePopupToolbar is read when the timer fires, so a dismiss() in the meantime,
                // which nulls it, makes this a no-op.
                activePopupToolbar?.run {
                    if (this is PdfTextSelectionPopupToolbar) {
                        showForSelectedText()
                    } else {
                        showAgain()
                    }
                }
            }
            .delaySubscription(150, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe()
    }

    fun dismissPopupToolbar() {
        disposeSafely(scheduledShowAgain)
        activePopupToolbar?.run {
            dismiss()
            // Only the paste toolbar reference is cleared; a dismissed text selection toolbar
            // stays active so scheduleShowAgain can bring it back.
            if (this == pasteToolbar) {
                activePopupToolbar = null
            }
        }
    }

    fun showTextSelectionPopup(textSelectionSpecialModeHandler: TextSelectionSpecialModeHandler) {
        lazyTextSelectionToolbar.value?.run {
            // Binding and the listener callback run even during a drag; only showing is skipped
            // then.
            bindController(textSelectionSpecialModeHandler)
            popupToolbarListener?.onPrepareTextSelectionPopupToolbar(this)
            activePopupToolbar?.dismiss()
            if (dragStatus == SelectionHandles.DragStatus.NO_DRAG) {
                showForSelectedText()
                activePopupToolbar = this
            }
        }
    }

    fun setPopupToolbarListener(listener: OnPreparePopupToolbarListener?) {
        popupToolbarListener = listener
    }

    fun showPastePopup(pageIndex: Int, x: Float, y: Float) {
        val pasteManager = fragment.internal.pasteManager

        // All three checks must pass; otherwise nothing is shown and the current popup stays.
        if (pasteManager != null && pasteManager.canPaste() && fragment.configuration.isCopyPasteEnabled) {
            // A new listener is set on each call so a click pastes at this call's page and
            // coordinates.
            pasteToolbar.onPopupToolbarItemClickedListener = PasteItemClickListener(pasteManager, this, x, y, pageIndex)

            activePopupToolbar?.dismiss()

            pasteToolbar.show(pageIndex, x, y)
            activePopupToolbar = pasteToolbar
        }
    }

    fun dismiss() {
        // Clearing the reference also makes a pending scheduleShowAgain do nothing.
        activePopupToolbar?.dismiss()
        activePopupToolbar = null
    }

    private val pasteToolbar: PopupToolbar
        get() = lazyPasteToolbar.value

    private class PasteItemClickListener(
        private val pasteManager: PasteManager,
        private val controller: TextSelectionPopupController,
        private val x: Float,
        private val y: Float,
        private val pageIndex: Int
    ) : PopupToolbar.OnPopupToolbarItemClickedListener {
        override fun onItemClicked(popupToolbarMenuItem: PopupToolbarMenuItem): Boolean {
            if (popupToolbarMenuItem.id == R.id.pspdf__text_selection_toolbar_item_paste_annotation) {
                // Checked again at click time, as canPaste may have changed since the popup was
                // shown.
                if (pasteManager.canPaste()) {
                    val point = PointF(x, y)
                    pasteManager.paste(pageIndex, point).subscribe()
                }
                controller.pasteToolbar.dismiss()
            }
            return true
        }
    }
}
