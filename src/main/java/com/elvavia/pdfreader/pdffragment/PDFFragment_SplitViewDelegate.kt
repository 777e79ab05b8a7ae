/*
 * Backs the split view list, which shows all pages, bookmarks or bonus entries. It counts the
 * rows, maps a row position to a page index, labels the rows, binds thumbnails and removes
 * bookmarks. Bookmark rows index into getBookmarksSorted(), so a position stays meaningful only
 * while that sorted list is unchanged. Thumbnails come either from DLY archive data or from
 * asynchronous PSPDFKit rendering. holder.identifier is set before either runs, so a recycled
 * holder ignores stale results.
 */
package com.elvavia.pdfreader.pdffragment

import android.graphics.ColorMatrixColorFilter
import android.util.Size
import android.view.View
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.SplitViewHolder
import com.elvavia.pdfreader.SplitViewType
import com.elvavia.pdfreader.SplitViewType.ALL
import com.elvavia.pdfreader.SplitViewType.BONUS
import com.elvavia.pdfreader.SplitViewType.BOOKMARK
import com.elvavia.pdfreader.provider.DlyPdfDataProvider
import com.elvavia.pdfreader.toBase0
import com.pspdfkit.bookmarks.Bookmark
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The else branch, which covers ALL, requires the PSPDFKit fragment to exist.
 */
internal fun PDFFragment.collectionSize(type: SplitViewType): Int {
	return when (type) {
		BOOKMARK -> getBookmarksSorted().size
		BONUS -> filteredBonusList.size
		else -> weakFragPsPdf!!.get()!!.pageCount
	}
}

internal fun PDFFragment.getBonusPage(i: Int): Int {
	val bonus = filteredBonusList[i]
	// Only the first number of the entry's pdfPages list is used, and it is passed through
	// toBase0.
	return (bonus["pdfPages"] as ArrayList<*>).map {
		it as Int
	}.let {
		it[0].toBase0()
	}
}

internal fun PDFFragment.getBookmarksSorted(): List<Bookmark> {
	// Returns an empty list before the fragment is initialized, so the bookmark count is zero
	// then.
	if (!isFragmentInitialized())
		return ArrayList()
	return weakFragPsPdf?.get()?.document?.bookmarkProvider?.
		bookmarks?.sortedWith(compareBy {it.pageIndex}) ?: ArrayList()
}

internal fun PDFFragment.goTo(i: Int, type: SplitViewType) {
	val target = when (type) {
		// Every type goes through pageIndexForReadingDirection before the page is set.
		BOOKMARK -> pageIndexForReadingDirection(getBookmarksSorted()[i].pageIndex!!)
		BONUS -> pageIndexForReadingDirection(getBonusPage(i))
		else -> pageIndexForReadingDirection(i)
	}
	setPageIndex(target, false)
}

internal fun PDFFragment.labelAt(i: Int, type: SplitViewType): String {
	// Unlike goTo, the label uses the index before any reading-direction mapping.
	val indexWithoutParity = when (type) {
		BOOKMARK -> getBookmarksSorted()[i].pageIndex!!
		BONUS -> getBonusPage(i)
		else -> i
	}
	return formatLabelSimplePage(indexWithoutParity)
}

internal fun PDFFragment.imageFor(
	viewHolder: SplitViewHolder, positionIteratorContainer: Int,
	size: Size, type: SplitViewType
) { weakFragPsPdf?.get()?.let { fragment ->
	if (fragment.configuration.isInvertColors) {
		viewHolder.thumbnail.setColorFilter(
			ColorMatrixColorFilter(
				invertMatrix
			)
		)
	}
}
	// The icon is hidden first because holders are reused. updateFavIcon shows it again only when
	// it applies.
	viewHolder.favImg.visibility = View.INVISIBLE
	val targetReference = when (type) {
		BOOKMARK -> pageIndexForReadingDirection(getBookmarksSorted()[positionIteratorContainer].pageIndex!!)
		BONUS -> pageIndexForReadingDirection(getBonusPage(positionIteratorContainer))
		else -> pageIndexForReadingDirection(positionIteratorContainer)
	}
	// The identifier is recorded before binding, so the thumbnail loaders can check that the
	// holder still shows this page.
	viewHolder.identifier = targetReference.toString()
	bindThumbnail(targetReference, viewHolder, size)
	// The raw row position is passed here, not the mapped target.
	updateFavIcon(positionIteratorContainer, viewHolder, type)
}

internal fun PDFFragment.removeBookmarks(list: ArrayList<Int>) {
	val bookmarks = getBookmarksSorted()

	// All positions are resolved to Bookmark objects before any removal, so removing one does not
	// shift the positions of the others. The bookmarks are saved once at the end.
	list.
		fold(emptyArray<Bookmark>()) {acc,value -> arrayOf(*acc, bookmarks[value]) }.
		forEach { n ->
			alldocumentsbookmark.remove(n)
			weakFragPsPdf?.get()?.document?.bookmarkProvider?.removeBookmark(n)
			deleteThumb(n)
		}
	saveBookMarks()
}

private fun PDFFragment.updateFavIcon(i: Int, holder: SplitViewHolder, splitViewType: SplitViewType) {
	val bookmark = getBookmarksSorted().find {
		it.pageIndex == i
	}
	if (bookmark != null) {
		// The icon is shown only in the ALL view, even when a bookmark matches.
		if (splitViewType == ALL)
			holder.favImg.visibility = View.VISIBLE
		holder.favImg.layoutDirection = View.LAYOUT_DIRECTION_LTR;
	}
}

// Color matrix inverting the RGB channels, used when the reader shows inverted colors
private val invertMatrix = floatArrayOf(
	-1f, 0f, 0f, 0f, 255f,
	0f, -1f, 0f, 0f, 255f,
	0f, 0f, -1f, 0f, 255f,
	0f, 0f, 0f, 1f, 0f
)

private fun PDFFragment.bindThumbnail(targetIndex: Int, holder: SplitViewHolder, sizeThumbnail: Size) {
	// Archives with DLY data use their stored thumbnails, and other documents are rendered at the
	// holder's width.
	val isDlyArchive = delegate?.isDlyArchive() == true
	if (isDlyArchive)
		loadDlyThumbnail(targetIndex, holder)
	else
		renderThumbnail(targetIndex, holder, sizeThumbnail.getWidth())
}

private fun PDFFragment.loadDlyThumbnail(targetIndex: Int, holder: SplitViewHolder) {
	delegate?.takeIf { it.isDlyArchive() }?.archiveProvider(ModeType.PDF)?.let {
		val dlyPdfDataProvider = (it as DlyPdfDataProvider)
		val dlyData = dlyPdfDataProvider.dlyData.get()!!
		val thumb = dlyData.getThumbnail(targetIndex)
		// The bitmap is skipped if the holder was rebound to another page meanwhile.
		if (holder.identifier == targetIndex.toString())
			holder.thumbnail.setImageBitmap(thumb)
		
		if (weakFragPsPdf?.get()?.configuration?.isInvertColors == true) {
			holder.thumbnail.drawable.colorFilter = ColorMatrixColorFilter(invertMatrix)
		}}
}

private fun PDFFragment.renderThumbnail(targetIndex: Int, holder: SplitViewHolder, width: Int) {
	val doc = weakFragPsPdf?.get()?.document ?: return
	val pageSize = doc.getPageSize(targetIndex)
	// The height keeps the page's aspect ratio. For example, width 200 on a 600x800 page gives a
	// ratio of 0.75, and 200 / 0.75 = 266.67 truncates to 266.
	val ratio = pageSize.width / pageSize.height
	val height = (width / ratio).toInt()
	val pdfActivity = activity!!
	doc.renderPageToBitmapAsync(pdfActivity, targetIndex,width,height).
	observeOn(AndroidSchedulers.mainThread()).
	subscribe { bitmap ->
		if (holder.identifier == targetIndex.toString())
			holder.thumbnail.setImageBitmap(bitmap)
	}
}
