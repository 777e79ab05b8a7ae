/*
 * Entry points for callers outside the reader: showing the bonus menu button and jumping to a page
 * or entity. Both jumps launch a GlobalScope coroutine on the main dispatcher that waits 500 ms,
 * so they return before navigation happens.
 */
package com.elvavia.pdfreader.extension

import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.toBase0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Add-on for the Reader library implementing the external API
 **/
internal fun ReaderActivity.displayBonusBtn() {
  this.displayBonus = true
  // Rebuilds the options menu so the new displayBonus value takes effect.
  this.invalidateOptionsMenu()
}

internal fun ReaderActivity.gotoPage(page:Int) {
  GlobalScope.launch(Dispatchers.Main) {
    delay(500)
    val fragPdf = this@gotoPage.weakFragPdf!!.get()
    fragPdf?.setPageIndex(page.toBase0(), false)
  }
}

fun ReaderActivity.gotoEntity(entityId: String) {
  GlobalScope.launch(Dispatchers.Main) {
    delay(500)
    (readerInterface.get() as ReaderActivityDelegateImpl?)?.gotoEntity(entityId)
  }
}
