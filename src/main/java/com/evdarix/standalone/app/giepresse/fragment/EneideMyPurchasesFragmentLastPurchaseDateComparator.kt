/*
 * Orders purchase wrappers by getLastPurchaseDate with larger dates first, because the arguments
 * are swapped into compareValues. A null date sorts after every non-null one.
 */
package com.evdarix.standalone.app.giepresse.fragment

import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import java.util.Comparator

class EneideMyPurchasesFragmentLastPurchaseDateComparator<T> :
  Comparator<MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>> {
  override fun compare(
    o1: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>,
    o2: MyPurchasesWrappers.SmartSortRecyclerViewWrapper<*>
  ) = compareValues(o2.getLastPurchaseDate(), o1.getLastPurchaseDate())
}
