/*
 * Signs the user out by clearing the user and token stores, broadcasting the token changes, and
 * resetting web-service, partner, notification, preference and cookie state. It then resets the
 * analytics user properties and identifiers, logs out of the social and Google sign-ins, and
 * removes a dynamic shortcut. Local broadcasts let the bottom bar and the profile screen react.
 * The stores are cleared first, so every later step, including the logged-in flag sent to
 * analytics, sees the signed-out state.
 */
package com.evdarix.standalone.app.giepresse

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.webkit.CookieManager
import com.facebook.login.LoginManager
import com.evdarix.standalone.app.giepresse.app.PartnerSettings
import com.evdarix.standalone.app.giepresse.app.TokenKind
import com.evdarix.standalone.app.giepresse.app.getUserOfferType
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.fragment.MoreOptionsFragment
import com.evdarix.standalone.app.giepresse.service.DownloadService
import com.evdarix.standalone.app.giepresse.ws.CategoryFavouritesServices
import com.evdarix.standalone.app.giepresse.ws.TokenProvider
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager

private val log: Logger = LoggerFactory.getInstance("AuthenticationActivity+ext")

internal fun disconnectUser(activity: Activity, userDatabase: UserDatabase, tokenProvider: TokenProvider) {
    val appContext = activity.applicationContext

    if (log.isDebugEnabled) {
        log.debug("We ask to clear everything in the UserDatabase and TokenDatabase")
    }

    userDatabase.clear()
    tokenProvider.clear()

    if (log.isDebugEnabled) {
        log.debug("UserDatabase and TokenDatabse have been cleared")
    }

    // The helper below has an empty body, so this call logs nothing.
    displayUserInfoInLog(userDatabase, tokenProvider)

    EpresseApplication.tokenKeeper.broadcast(TokenKind.UserIdentifiers)

    val finalIdentificationKind = TokenKind.FinalIdentification
    // FinalIdentification is a single shared value, so this flag stays false for any later reader
    // of it, not only for this broadcast.
    finalIdentificationKind.isModalSignin = false
    EpresseApplication.tokenKeeper.broadcast(finalIdentificationKind)
    CategoryFavouritesServices.getInstance().clear()
    WebServicesWrapper.cleanAfterLogout()

    PartnerSettings.clearPartnerLogoCache(appContext)

    val notificationService =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationService.cancelAll()

    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)
    AuthenticationActivity.clearPreferences(sharedPreferences)

    // The download service is started with the "userChanged" action so it can react to the new
    // user.
    appContext.startService(
        Intent(appContext, DownloadService::class.java).setAction(
            "userChanged"
        )
    )

    // Analytics user attributes are reset to their signed-out defaults: an empty id, false, and
    // zero credits.
    val attributes = Bundle()
    attributes.putString(
        EpresseApplication.FirebaseUserAttributesName.epresseId.name,
        ""
    )
    attributes.putBoolean(
        EpresseApplication.FirebaseUserAttributesName.isOrangeCustomer.name,
        false
    )
    attributes.putInt(
        EpresseApplication.FirebaseUserAttributesName.credits_restants.name, 0
    )
    val offerType = appContext.getUserOfferType()
    attributes.putString(EpresseApplication.FirebaseUserAttributesName.typeOffre.name, offerType)
    attributes.putBoolean(
        EpresseApplication.FirebaseUserAttributesName.identifie.name,
        userDatabase.isUserLoggedIn()
    )
    EpresseApplication.epresseAnalyticsSender.logUserProperties(appContext, attributes)

    // The Batch sender gets null and the other sender gets an empty string as the cleared user
    // identifier.
    EpresseApplication.batchAnalyticsSender.setUserIdentifier(null)
    EpresseApplication.epresseAnalyticsSender.setUserIdentifier("")

    EpresseApplication.batchAnalyticsSender.logUserProperty(
        EpresseApplication.BatchUserAttributesName.credits_restants.name,
        0
    )
    EpresseApplication.batchAnalyticsSender.logUserProperty(
        EpresseApplication.BatchUserAttributesName.a_compte_orange.name,
        false
    )
    EpresseApplication.batchAnalyticsSender.logUserProperty(
        EpresseApplication.BatchUserAttributesName.typeOffre.name,
        offerType
    )
    EpresseApplication.batchAnalyticsSender.clearTags()

    LocalBroadcastManager.getInstance(appContext)
        .sendBroadcast(Intent("updateBottomBar"))

    val cookieManager = CookieManager.getInstance()
    cookieManager.removeAllCookie()

    LoginManager.getInstance().logOut()

    val googleApiClient = MoreOptionsFragment.googleApiClient
    // The client is shared through the fragment's companion and may be null or already
    // disconnected, so both are checked before disconnecting.
    if (googleApiClient != null && googleApiClient.isConnected) {
        googleApiClient.disconnect()
    }

    // ShortcutManager exists only from API 25 (N_MR1), so older devices skip the shortcut removal.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        val shortcutManager = appContext.getSystemService(ShortcutManager::class.java)
        shortcutManager?.removeDynamicShortcuts(listOf("shortcut_kiosk_orange"))
    }

    LocalBroadcastManager.getInstance(appContext)
        .sendBroadcast(Intent("goToProfileRootFragmentAction"))
}

@JvmOverloads
fun displayUserInfoInLog(database: UserDatabase? = null, provider: TokenProvider? = null) {
    // Nothing is logged.
}
