/*
 * Classifies offers from raw type strings and ranks them by a fixed priority used for comparison.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import com.fasterxml.jackson.annotation.JsonCreator

enum class OfferType {
    UNKNOWN,
    CREDIT,
    IN_APP,
    CONSUMABLE,
    BUNDLE,
    PERSISTENT_SUBSCRIPTION;

    companion object {
        /**
         * Jackson uses this to build the enum from a JSON string; matching is exact and
         * case-sensitive, so "Bundle" yields UNKNOWN.
         */
        @JsonCreator
        fun fromString(string: String) =
                when (string) {
                    "unit_purchase" -> IN_APP
                    "bundle" -> BUNDLE
                    "credit" -> CREDIT
                    "consumable" -> CONSUMABLE
                    "persist_subscription" -> PERSISTENT_SUBSCRIPTION
                    else -> UNKNOWN
                }

        /**
         * Nulls count as UNKNOWN, so compare(CONSUMABLE, null) compares 2 with 5 and returns a
         * negative value.
         */
        @JvmStatic
        fun compare(
                t1: OfferType?,
                t2: OfferType?
        ) = (t1 ?: UNKNOWN).offerTypePriority.compareTo((t2 ?: UNKNOWN).offerTypePriority)
    }

    val offerTypePriority: Int
        get() = when (this) {
            PERSISTENT_SUBSCRIPTION -> 1
            CONSUMABLE -> 2
            CREDIT, BUNDLE -> 3
            IN_APP -> 4
            UNKNOWN -> 5
        }
}
