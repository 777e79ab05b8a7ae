/*
 * Orders subscriptions so that nulls come last, those with an offer precede those without, then
 * ties break by OfferType.compare on the offer types, then by end date, then by subscription id.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import java.util.Comparator

class SubscriptionComparator : Comparator<Subscription> {
	override fun compare(subscription1: Subscription?, subscription2: Subscription?): Int {
		return if (subscription1 == null && subscription2 == null) {
			0
		} else if (subscription1 == null) {
			// A null first argument sorts after any non-null one, pushing nulls to the end.
			1
		} else if (subscription2 == null) {
			-1
		} else if (subscription1.offer != null && subscription2.offer == null) {
			-1
		} else if (subscription1.offer == null && subscription2.offer != null) {
			1
		} else {
			// Reached when both offers are present or both absent; in the latter case
			// OfferType.compare gets two nulls.
			var result = OfferType.compare(subscription1.offer?.offerType, subscription2.offer?.offerType)
			if (result != 0) {
				result
			} else {
				result = subscription1.endDateTime.compareTo(subscription2.endDateTime)
				if (result != 0) {
					result
				} else {
					// Last tie-break: ids 5 and 9 give a negative result, so distinct ids never
					// compare equal.
					result = subscription1.subscriptionId.compareTo(subscription2.subscriptionId)
					if (result != 0) {
						result
					} else {
						0
					}
				}
			}

		}
	}
}
