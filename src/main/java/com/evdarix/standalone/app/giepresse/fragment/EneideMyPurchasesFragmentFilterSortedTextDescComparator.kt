/*
 * Orders purchase wrappers descending by getSortedText, because the arguments are swapped before
 * compareValues. "B" sorts before "A", and null texts sort last.
 */
package com.evdarix.standalone.app.giepresse.fragment

import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import java.util.Comparator

class EneideMyPurchasesFragmentFilterSortedTextDescComparator<T> :
  Comparator<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
  override fun compare(
    o1: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>,
    o2: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>
  ) = compareValues(o2.getSortedText(), o1.getSortedText())
}
