package com.evdarix.standalone.app.giepresse.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.bo.epresse.Identity
import com.evdarix.standalone.app.giepresse.bo.epresse.User
import com.talvovel.droid4me.log.LoggerFactory

private val log = LoggerFactory.getInstance("UserSettings")

fun Context.setIsAFormerOdysseyUser(value: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isAFormerOdysseyUser", value).apply()
}

fun Context.isAFormerOdysseyUser(): Boolean =
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAFormerOdysseyUser", false)

fun Context?.getUserOfferType(): String =
    this?.let {
        // Stored values are lowercased on read; a null context or a missing entry gives
        // "prospect".
        PreferenceManager.getDefaultSharedPreferences(it).getString("userOfferType", "prospect")?.toLowerCase()
    } ?: "prospect"

fun SharedPreferences.getAndIncrementSessionCount(): Int {
    val sessionCount = getInt("sessionCount", 0) + 1
    // commit() writes synchronously, so the returned count is already saved when the caller gets
    // it, and each call raises it by one, for example 0 to 1 on first launch.
    edit().putInt("sessionCount", sessionCount).commit()
    return sessionCount
}

fun SharedPreferences.updatePreviousAppVersion() {
    // Stores the constant 135, not a value read from the package.
    edit().putInt("previousAppVersion", 135).apply()
}

fun Context.clearUserOfferType() {
    PreferenceManager.getDefaultSharedPreferences(this).edit().remove("userOfferType").apply()
}

fun Context.setUserOfferType(userOfferTypeName: String) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("userOfferType", userOfferTypeName).apply()
}

fun Context.setIsOrangeCustomer(value: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isOrangeCustomer", value).apply()
}

fun Context.isOrangeCustomer(): Boolean =
    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isOrangeCustomer", false)

fun Context.launchOrangeUserDetection(value: User.UserResponseValue?) {
    // Nothing is stored or sent when the response or its linked identities are null, so a
    // previously saved orange flag stays as it was.
    value?.linked?.identities?.let { identities ->
        val applicationContext = applicationContext
        // the user is an orange customer when one of the linked identities comes from orange
        val isOrange = identities.firstOrNull { identity: Identity? ->
            identity?.provider?.toLowerCase() == "orange"
        } != null
        log.debug("User is orange=$isOrange")
        // The flag is stored on the application context and then sent to both Batch and the
        // Firebase user properties, so all three stay in sync.
        applicationContext.setIsOrangeCustomer(isOrange)
        EpresseApplication.batchAnalyticsSender
            .logUserProperty(EpresseApplication.BatchUserAttributesName.a_compte_orange.name, isOrange)
        val bundle = Bundle()
        bundle.putBoolean(EpresseApplication.FirebaseUserAttributesName.isOrangeCustomer.name, isOrange)
        EpresseApplication.epresseAnalyticsSender.logUserProperties(applicationContext, bundle)
    }
}

fun Context.acceptEULA(){
    with(PreferenceManager.getDefaultSharedPreferences(this)){
        acceptEULA()
    }
}

fun Context.hasAcceptedEULA(): Boolean =
    with(PreferenceManager.getDefaultSharedPreferences(this)){
        hasAcceptedEULA()
    }

fun SharedPreferences.hasAcceptedEULA() : Boolean =
    getBoolean("hasAcceptedEULA",false)

fun SharedPreferences.acceptEULA(){
    edit().putBoolean("hasAcceptedEULA", true).apply()
}

fun SharedPreferences.getCurrentSessionCount() : Int {
    return getInt("sessionCount", 0)
}

fun SharedPreferences.premiumKioskOpenedAtLeastOneTime(): Boolean {
    return this.getBoolean("isFirstTimePremiumKioskOpened", false)
}

fun SharedPreferences.premiumKioskOpened() {
    this.edit().putBoolean("isFirstTimePremiumKioskOpened", true).apply()
}

/**
 * Copies the identifier entries, those starting with "KEY_PHX2" plus the two named keys, into a
 * Bundle so they can be written back after the preferences are wiped; entries that are not strings
 * are skipped.
 */
fun SharedPreferences.backupPhoenixIdentifier(): Bundle {
    val all = this.all
    val result = Bundle()
    for (key in all.keys.filter {
        it.startsWith("KEY_PHX2")
                || it == "UniqueLocalDeviceIdentifier"
                || it == "extern_id"
    }) {
        val value = getString(key, null) ?: continue
        result.putString(key, value)
    }
    return result
}

fun SharedPreferences.restorePhoenixIdentifier(values: Bundle) {
    // Writes every string in the bundle in a single edit and overwrites existing keys; non-string
    // values are skipped.
    edit().apply {
        for (key in values.keySet()) {
            val value = values.getString(key) ?: continue
            putString(key, value)
        }
    }.apply()
}

val SharedPreferences.isDataSaverModeSet: Boolean
    get() = contains("dataSaverMode")

var SharedPreferences.dataSaverMode: Int
    get() = getInt("dataSaverMode", 0)
    set(value) {
        edit().putInt("dataSaverMode", value).apply()
    }
