/*
 * Orders purchase wrappers ascending by getSortedText through compareValues, so wrappers with null
 * text come first and equal texts tie.
 */
package com.evdarix.standalone.app.giepresse.fragment

import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import java.util.Comparator

class EneideMyPurchasesFragmentFilterSortedTextComparator<T> :
  Comparator<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
  override fun compare(
    o1: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>,
    o2: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>
  ) = compareValues(o1.getSortedText(), o2.getSortedText())
}
