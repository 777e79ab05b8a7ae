/*
 * Lists the kinds of user and maps each one to and from the whitelabel offer Type, with a premium
 * check on top. UserTypeConverter stores each value by its ordinal, so the order of the constants
 * is part of the stored format.
 */
package com.evdarix.standalone.app.giepresse.db

import com.evdarix.standalone.app.giepresse.bo.epresse.Configuration.WhitelabelConfiguration.Type

enum class UserType {

    UNKNOWN,
    OTHER,
    PENELOPE,
    ULYSSES,
    PREMIUM_PARTNER;

    fun isPremiumUser(): Boolean {
        return when (this) {
            UNKNOWN -> false
            OTHER -> false
            PENELOPE -> true
            ULYSSES -> true
            PREMIUM_PARTNER -> true
        }
    }

    /**
     * OTHER and UNKNOWN both map to Type.unknown, so
     * getUserTypeFromOfferType(OTHER.getOfferType()) returns UNKNOWN rather than OTHER.
     */
    fun getOfferType(): Type {
        return when (this) {
            UNKNOWN -> Type.unknown
            OTHER -> Type.unknown
            PENELOPE -> Type.penelope
            ULYSSES -> Type.ulysse
            PREMIUM_PARTNER -> Type.partenaire
        }
    }

    companion object {

        @JvmStatic
        fun getUserTypeFromOfferType(offerType: Type): UserType {
            return when (offerType) {
                Type.ulysse -> ULYSSES
                Type.unknown -> UNKNOWN
                Type.penelope -> PENELOPE
                Type.partenaire -> PREMIUM_PARTNER
            }
        }

    }

}
