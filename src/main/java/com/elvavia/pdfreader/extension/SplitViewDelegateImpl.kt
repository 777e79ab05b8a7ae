/*
 * Implements SplitViewDelegate by forwarding each call to the PDF fragment, reached through a
 * weakly held ReaderActivity, so the delegate does not keep the activity alive. When the activity
 * or the fragment has been collected, calls fall back to 0, "", null or false, or do nothing. The
 * `weakFragPdf!!` step throws if the activity's own weakFragPdf field is null.
 */
package com.elvavia.pdfreader.extension

import android.content.res.Resources
import android.util.Size
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.SplitViewHolder
import com.elvavia.pdfreader.SplitViewType
import com.elvavia.pdfreader.delegate.SplitViewDelegate
import com.elvavia.pdfreader.pdffragment.collectionSize
import com.elvavia.pdfreader.pdffragment.goTo
import com.elvavia.pdfreader.pdffragment.imageFor
import com.elvavia.pdfreader.pdffragment.labelAt
import com.elvavia.pdfreader.pdffragment.removeBookmarks
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplitViewDelegateImpl(
    val weakActivity: WeakReference<ReaderActivity>
    ): SplitViewDelegate {

    /**
     * Returns 0 when the activity or the fragment is gone.
     */
    override fun collectionSize(type: SplitViewType): Int {

        return weakActivity
            .get()
            ?.run { weakFragPdf!!.get() }
            ?.collectionSize(type) ?: 0
    }

    override fun labelAt(i: Int, type: SplitViewType): String {

        // Gives "" when the activity or fragment is gone; weakFragPdf itself being null throws.
        return weakActivity
            .get()
            ?.run { weakFragPdf!!.get() }
            ?.labelAt(i, type) ?: ""
    }

    override fun goTo(i: Int, type: SplitViewType) {
        // returnToRead runs right away. The coroutine then waits 500 ms on the main thread,
        // switches the activity to PDF mode and asks the fragment to navigate. Because the
        // coroutine captures the activity, it holds a strong reference for that time.
        weakActivity.get()?.run {

            GlobalScope.launch(Dispatchers.Main) {

                delay(500)

                readingMode = ModeType.PDF

                weakFragPdf!!.get()?.run {
                    goTo(i, type)
                }

            }

        (readerInterface.get() as ReaderActivityDelegateImpl?)?.returnToRead()
        }
    }

    override fun imageFor(viewHolder: SplitViewHolder, i: Int, size: Size, type: SplitViewType) {
        weakActivity
            .get()
            ?.run { weakFragPdf!!.get() }
            ?.imageFor(viewHolder, i, size, type)
    }

    /**
     * Returns null once the activity has been collected.
     */
    override fun ressources(): Resources? = weakActivity.get()?.resources

    override fun hasBonuses(): Boolean {
        val f = weakActivity.get()?.run { weakFragPdf!!.get() }
        // As a side effect, stores the fragment delegate's bonuses in bonuslist. Returns false
        // when the fragment, its delegate or the bonuses are null.
        f?.bonuslist =  f?.delegate?.bonuses() ?: return false

        // Returns true only if the stored list has at least one bonus.
        return f!!.bonuslist.isNotEmpty()
    }

    override fun removeBookMarks(removes: ArrayList<Int>) {
        // Passes the indices to the fragment, and does nothing when the activity or the fragment
        // is gone.
        weakActivity.get()?.run { weakFragPdf!!.get() }?.removeBookmarks(removes)
    }
}
