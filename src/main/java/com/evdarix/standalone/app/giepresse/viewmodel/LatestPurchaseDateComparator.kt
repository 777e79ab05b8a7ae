/*
 * Orders publications by the earliest displayDate among their issues, ascending. Null
 * publications, and publications with no issues, sort after all others.
 */
package com.evdarix.standalone.app.giepresse.viewmodel

import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications

class LatestPurchaseDateComparator : Comparator<Publications.PublicationItem> {
    override fun compare(pub1: Publications.PublicationItem?, pub2: Publications.PublicationItem?): Int {
        if (pub1 == null && pub2 == null) return 0
        if (pub1 == null) return 1
        if (pub2 == null) return -1

        // Sorting and then taking the first element yields the smallest displayDate, so each
        // publication is keyed by its earliest issue.
        val purchasesPub1 = pub1.issuesData?.sortedBy { it.displayDate }
        val purchasesPub2 = pub2.issuesData?.sortedBy { it.displayDate }
        val firstPurchasePub1 = purchasesPub1?.firstOrNull()
        val firstPurchasePub2 = purchasesPub2?.firstOrNull()
        if (firstPurchasePub1 == null && firstPurchasePub2 == null) return 0
        if (firstPurchasePub1 == null) return 1
        if (firstPurchasePub2 == null) return -1
        return firstPurchasePub1.displayDate.compareTo(firstPurchasePub2.displayDate)
    }
}
