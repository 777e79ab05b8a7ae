/*
 * Routes reader state changes to the bonus delegate and feeds its time-interval callbacks back
 * into the article fragment. updateBonus acts only when the delegate reports a non-empty bonus
 * list, choosing the article or page notification by reading mode. openBonuses stores a closure in
 * the top-level closureTimeInterval that forwards to updateTimeInterval, and the closure stays set
 * until cleanBonusClosure clears it.
 */
package com.elvavia.pdfreader.extension

import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.ReaderState
import com.elvavia.pdfreader.articlefragment.currentTimeInterval

/**
 * Add-on for the Reader library displaying bonuses.
 **/
var closureTimeInterval: ((Long, Map<String, Any>) -> Unit)? = null

internal fun ReaderActivity.updateBonus(info: ReaderState) {
  // A null delegate or a null bonus list counts as no bonuses, so nothing is sent.
  if ((readerInterface.get() as ReaderActivityDelegateImpl?)?.bonuses()?.isNotEmpty() == true) {
    when (this.readingMode) {
      ModeType.ARTICLE -> this.bonusChangeArticle(info)
      else -> this.bonusChangePage(info)
    }
  }
}

fun ReaderActivity.openBonuses() {
  this.displayBonus = false
  val delegate = (readerInterface.get() as ReaderActivityDelegateImpl?) ?: return
  val xmlProvider = delegate.xmlProvider ?: return
  if (xmlProvider.bonuses?.isEmpty() != false) return
  closureTimeInterval = { l: Long, bonus: Map<String, Any> -> this.updateTimeInterval(l, bonus.toMutableMap()) }
  this.readerBonusDelegate?.get()?.openBonuses(xmlProvider.bonuses, closureTimeInterval)
}

internal fun ReaderActivity.bonusChangeArticle(info: ReaderState) {
  val bDel = this.readerBonusDelegate?.get() ?: return
  val id = info.entity?.id ?: return
  // The flag is true when the state's mode differs from the activity's current reading mode.
  bDel.changeArticle(id, info.mode != this.readingMode)
}

internal fun ReaderActivity.bonusChangePage(info: ReaderState): Unit? {
  val bDel = this.readerBonusDelegate?.get() ?: return null
  return bDel.changePage(info.pages, info.mode != this.readingMode)
}

internal fun cleanBonusClosure() {
  closureTimeInterval = null
}

internal fun ReaderActivity.updateTimeInterval(l: Long, bonus: MutableMap<String, Any>) {
  this.readerBonusDelegate?.get() ?: return

  val bonusId = bonus["entityId"].toString()
  val fragArt = weakFragArt?.get() ?: return
  val artJsInterface = this.articleJsInterface as ArticleJsImpl

  // A negative interval ends active highlighting; otherwise highlighting turns on only for a
  // visible fragment whose entity id matches the bonus entityId.
  if (artJsInterface.jsHighligthIsActive && l < 0) {
    artJsInterface.jsHighligthIsActive = false
    fragArt.currentTimeInterval(l)
  }
  else if (!fragArt.isHidden && bonusId == fragArt.currentEntity?.id) {
    artJsInterface.jsHighligthIsActive = true
    fragArt.currentTimeInterval(l)
  }
}
