/*
 * Orders purchase wrappers ascending by getSortedText; compareValues puts a null text before any
 * non-null one. The detail purchase list sorts with it.
 */
package com.evdarix.standalone.app.giepresse.fragment

import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import java.util.Comparator

class EneideDetailPurchaseFragmentSortedTextComparator<T> :
  Comparator<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
  override fun compare(
    o1: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>,
    o2: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>
  ) = compareValues(o1.getSortedText(), o2.getSortedText())
}
