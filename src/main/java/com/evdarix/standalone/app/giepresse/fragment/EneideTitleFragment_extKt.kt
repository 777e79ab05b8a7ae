/*
 * Helpers for EneideTitleFragment that unlock a press issue and fetch issue data around that
 * purchase. The two credit paths hand unlockRight a set of callbacks. unlockRight shows a loading
 * dialog, runs onStart, then runs a guarded command that locks the device and unlocks the issue,
 * and ends in either onSuccess plus a "purchaseIssueJobSuccess" local broadcast, or onError. The
 * in-app path sends a store receipt from a main-thread coroutine and reschedules
 * EneidePurchaseIssueJob when validation cannot be completed. The dialog from
 * createAndShowLoadingDialog is owned by each flow and is either dismissed or turned into an error
 * alert by displayErrorMessage. Several retrieval functions block their calling thread with
 * runBlocking.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.google.ads.conversiontracking.AdWordsConversionReporter
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.ErrorSource
import com.evdarix.standalone.app.giepresse.app.getErrorMessage
import com.evdarix.standalone.app.giepresse.app.getUserOfferType
import com.evdarix.standalone.app.giepresse.bo.elvavia.ArticlesResponse
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.bo.elvavia.UserInfoResponse
import com.evdarix.standalone.app.giepresse.db.User
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import com.evdarix.standalone.app.giepresse.service.LockState
import com.evdarix.standalone.app.giepresse.service.checkPermissionAndLockDevice
import com.evdarix.standalone.app.giepresse.service.job.EneidePurchaseIssueJob
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.evdarix.standalone.app.giepresse.ws.PanoramaServices
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.app.SmartCommands
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.ws.WebServiceClient
import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.getKoin

/**
 * Shared logger for every top-level function here; each log call is guarded by its level check.
 */
val log = LoggerFactory.getInstance("EneideTitleFragment+ext")

/**
 * Unlocks the issue through unlockRight with the stored user type and adds analytics around it.
 * onStart picks a start event by user type, onSuccess logs job, acquisition and unlock events, and
 * onError closes the credit job and turns the loading dialog into an error alert.
 */
fun EneideTitleFragment.purchaseWithPremiumConsumable(publication: Publications.PublicationItem, issue: Publications.Issue, jobExtras: Bundle, intentFilterCategory: String) {
    // Read once and captured by all three callbacks, so they all report this type. It is also
    // passed as userTypeForUnlock, which selects the service instance for the unlock call.
    val user = getKoin().get<UserDatabase>().userType
    unlockRight(
        this,
        issue,
        user,
        intentFilterCategory,
        onStart = { context, _ ->
            val userOfferType = context.getUserOfferType()

            val eventName = when {
                // Any user type other than these three gives null, so no start event is sent for
                // it; logStartJob below still runs in every case.
                user == UserType.PENELOPE -> EpresseApplication.AzMEEventName.premium_credits.name
                // For partner users the event name also depends on the offer type read from the
                // context.
                user == UserType.PREMIUM_PARTNER -> EpresseApplication.AzMEEventName.partnerName_credits.name(userOfferType)
                user == UserType.ULYSSES -> EpresseApplication.AzMEEventName.orange_credits.name
                else -> null
            }
            eventName?.let {
                // The same event name and extras go to both analytics senders.
                EpresseApplication.getEpresseAnalyticsSender().logEvent(context, it, jobExtras)
                EpresseApplication.getBatchAnalyticsSender().logEvent(it, jobExtras)
            }

            EpresseApplication.getEpresseAnalyticsSender().logStartJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name, jobExtras)
        },
        onSuccess = { context, _ ->
            val userOfferType = context.getUserOfferType()

            EpresseApplication.getEpresseAnalyticsSender().logJobEvent(context, EpresseApplication.AzMEEventName.utilisation_credit_reussi.name, EpresseApplication.AzMEJobName.utilisation_credit.name, jobExtras)

            EpresseApplication.getEpresseAnalyticsSender().logEvent(context, EpresseApplication.AzMEEventName.acquisition.name, jobExtras)

            val eventName = when {
                // Chosen by user type as in onStart. A null name skips only this event; the title
                // and category events below are sent for every user type.
                user == UserType.PENELOPE -> EpresseApplication.BatchEventName.deblocage_penelope.name
                user == UserType.PREMIUM_PARTNER -> EpresseApplication.BatchEventName.deblocage_partnerName.name(userOfferType)
                user == UserType.ULYSSES -> EpresseApplication.BatchEventName.deblocage_ulysse.name
                else -> null
            }

            eventName?.let { EpresseApplication.getBatchAnalyticsSender().logEvent(it, publication.publicationTitle, null) }

            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.deblocage_titre.name, publication.publicationTitle, null)
            // Sent first category
            val category = publication.firstCategoryOrNull()
            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.deblocage_categorie.name, category, null)
            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.deblocage_sous_categorie.name, category, null)

            EpresseApplication.getEpresseAnalyticsSender().logEndJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name)
            AdWordsConversionReporter.reportWithConversionId(context, "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "1.00", true)

            // Firebase User Property
            val bundle = Bundle()
            bundle.putBoolean(EpresseApplication.FirebaseUserAttributesName.client.name, true)
            bundle.putBoolean(EpresseApplication.FirebaseUserAttributesName.utilisation_credits.name, true)
            EpresseApplication.getEpresseAnalyticsSender().logUserProperties(context, bundle)
        },
        onError = { context, state, exception, alertDialog ->
            if (log.isWarnEnabled) {
                // exception is null whenever unlockRight calls onError from runGuarded, that is
                // for a lock-state failure or an empty or non-cloud unlock response.
                log.warn("Unable to purchase with premium credit", exception)
            }

            if (state == LockState.LOCK_OK) {
                // This branch is only reached from a non-cloud or null unlock response, so
                // exception is null here. Connectivity problems only close the credit job; other
                // failures first log utilisation_credit_echec.
                if (ActivityController.IssueAnalyzer.isAConnectivityProblem(exception)) {
                    EpresseApplication.getEpresseAnalyticsSender().logEndJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name)
                } else {
                    EpresseApplication.getEpresseAnalyticsSender().logJobEvent(context, EpresseApplication.AzMEEventName.utilisation_credit_echec.name, EpresseApplication.AzMEJobName.utilisation_credit.name, jobExtras)
                    EpresseApplication.getEpresseAnalyticsSender().logEndJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name)
                }

                // Uses the default title_error_use_credit message and the default error type 3.
                displayErrorMessage(context, alertDialog)
            } else if (state == LockState.MAX_DEVICE_ERROR) {
                // The configured device limit fills the message placeholder; an empty string is
                // used when the configuration or its lock config is missing.
                val configuration = EpresseApplication.getConfiguration()?.lockDeviceConfig
                val maxDeviceError = configuration?.maxDeviceError ?: ""
                val errorMessage = context.getString(fr.epresse.android.R.string.max_device_error, maxDeviceError)
                // ERROR_TYPE is passed for device lock failures, while the default type 3 is
                // used for unlock failures.
                displayErrorMessage(context, alertDialog, errorMessage, SweetAlertDialog.ERROR_TYPE)
            } else {
                // A null state also lands here. unlockRight passes null when the guarded command
                // throws, so thrown errors show the device-not-authorized message.
                displayErrorMessage(context, alertDialog, fr.epresse.android.R.string.device_not_authorized_to_download_error, SweetAlertDialog.ERROR_TYPE)
            }
        })
}

/**
 * Common unlock flow for both credit paths. It returns without calling any callback when the
 * fragment has no activity or the activity is finishing. Otherwise it shows the loading dialog and
 * calls onStart on the calling thread. The rest runs inside a SmartCommands guarded command, which
 * reports to exactly one of onSuccess or onError, with onError also used for thrown exceptions.
 */
fun unlockRight(
    fragment: EneideTitleFragment,
    issue: Publications.Issue,
    userTypeForUnlock: UserType,
    intentFilterCategory: String,
    onStart: (Context, UserType) -> Unit,
    onSuccess: (Context, UserType) -> Unit,
    onError: (Activity, LockState?, Throwable?, SweetAlertDialog) -> Unit
) {
    // A detached fragment gets no dialog and no callbacks.
    val activity = fragment.activity ?: return

    if (activity.isFinishing) {
        return
    }

    // The id is captured before the command runs and is reused for the unlock call and the
    // broadcast extra.
    val currentIssueId = issue.issueId
    // The dialog is not cancelable. On success it is dismissed here. On failure it is left to
    // onError, whose displayErrorMessage call turns it into an alert with an OK button that
    // dismisses it.
    val alertDialog = activity.createAndShowLoadingDialog()
    // The application context, not the activity, goes to onStart and onSuccess and is used for the
    // broadcast; onError gets the activity.
    val context = activity.applicationContext
    // Only feeds onStart's second parameter; the unlock itself uses userTypeForUnlock.
    val userType = fragment.getKoin().get<UserDatabase>().userType
    onStart(context, userType)
    SmartCommands.execute(object : SmartCommands.GuardedCommand<Context>(activity) {
        // Anything thrown in runGuarded, including from onSuccess, reaches onError with a null
        // state. displayErrorMessage does nothing for a finishing activity, so the dialog is
        // dismissed here in that case to avoid leaving it on screen.
        override fun onThrowable(throwable: Throwable): Throwable? {
            onError(activity, null, throwable, alertDialog)
            if (activity.isFinishing) {
                alertDialog.dismiss()
            }
            return null
        }

        override fun runGuarded() {
            val elvaviaServices = WebServicesWrapper.getElvaviaServicesInstance()
            // The device lock check uses the default service instance. Only LOCK_OK goes on to the
            // unlock; any other state goes straight to onError.
            val state = checkPermissionAndLockDevice(elvaviaServices)
            if (state == LockState.LOCK_OK) {
                // A second instance is chosen by userTypeForUnlock, for example UserType.OTHER
                // from purchaseWithConsumableOrCredit.
                val elvaviaService = WebServicesWrapper.getElvaviaServicesInstance(userTypeForUnlock)
                val response = elvaviaService.unlockRight(currentIssueId)
                // Success needs a non-null response with cloud set to true. Otherwise onError gets
                // LOCK_OK with a null exception.
                if (response != null && response.cloud) {
                    // onSuccess runs before the dismiss and broadcast. If it throws, both are
                    // skipped and the failure goes through onThrowable.
                    onSuccess(context, userTypeForUnlock)
                    alertDialog.dismiss()

                    // Send local broadcast
                    val intent = Intent("purchaseIssueJobSuccess")
                        .putExtra("issueId", currentIssueId)
                        .addCategory(intentFilterCategory)
                    // Receivers match the "purchaseIssueJobSuccess" action, the issueId extra and
                    // the caller's category. The in-app path sends the same action without a
                    // category.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                } else {
                    onError(activity, state, null, alertDialog)
                }
            } else {
                onError(activity, state, null, alertDialog)
            }
        }
    })
}

/**
 * Returns the first publication of an issue lookup. For a signed-in user it also checks whether
 * that publication's first issue carries a right. If it does not, the other kiosk is queried and
 * its first issue is merged into the current one. Exceptions from getIssue reach the caller, as
 * declared.
 */
@Throws(WebServiceClient.CallException::class, IOException::class, InterruptedException::class)
fun retrievePublicationWithIssueRights(user: User?, userTypeForWebServiceCalls: UserType, isPremiumKiosk: Boolean, issueIdentifier: Int, fromCache: Boolean): Publications.PublicationItem? {
    // Local helper shared by the anonymous path and the current-kiosk task.
    fun classicCall(userTypeForWebServiceCalls: UserType, issueIdentifier: Int, fromCache: Boolean): Publications? {
        return WebServicesWrapper.getElvaviaServicesInstance(userTypeForWebServiceCalls).getIssue(issueIdentifier, fromCache)
    }

    // Without a user, a single call is made, with no right check and no merge.
    if (user == null) {
        val packageWithIssueRights = classicCall(userTypeForWebServiceCalls, issueIdentifier, fromCache)
        return packageWithIssueRights?.publicationItems?.getOrNull(0)
    } else {
        // runBlocking blocks the calling thread until a result is chosen.
        return runBlocking(Dispatchers.IO) {
            // Lazy tasks: the other kiosk is only queried when the current one gives no right
            val currentPublicationsTask: Deferred<Publications?> = GlobalScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                // Both tasks are lazy, so neither starts until awaited. The other-kiosk task is
                // never started when the current one already has a right.
                classicCall(userTypeForWebServiceCalls, issueIdentifier, fromCache)
            }
            // The other kiosk uses UserType.OTHER when the current one is the premium kiosk, and
            // the user's own type otherwise.
            val otherKioskPublicationsTask: Deferred<Publications?> = GlobalScope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
                if (isPremiumKiosk) {
                    WebServicesWrapper.getElvaviaServicesInstance(UserType.OTHER).getIssue(issueIdentifier, fromCache)
                } else {
                    WebServicesWrapper.getElvaviaServicesInstance(user.userType).getIssue(issueIdentifier, fromCache)
                }
            }

            val currentPublications = currentPublicationsTask.await()
            // Only the first issue of the first publication is checked. Example: if it has a
            // right, that publication is returned and the second request is never made.
            if (currentPublications?.publicationItems?.getOrNull(0)?.issuesData?.getOrNull(0)?.hasRight() == true) {
                return@runBlocking currentPublications.publicationItems?.getOrNull(0)
            } else {
                // Starts the lazy other-kiosk request now and waits for it.
                val otherKioskPublications = otherKioskPublicationsTask.await()

                otherKioskPublications?.publicationItems?.getOrNull(0)?.issuesData?.getOrNull(0)?.let {
                    // The return value of mergeSameIssue is not used; the caller receives the
                    // current publication object.
                    currentPublications?.publicationItems?.getOrNull(0)?.issuesData?.getOrNull(0)?.mergeSameIssue(it)
                }

                // A null current response still gives null, even when the other kiosk returned
                // data.
                return@runBlocking currentPublications?.publicationItems?.getOrNull(0)
            }
        }
    }
}

@Throws(WebServiceClient.CallException::class, IOException::class, InterruptedException::class)
fun retrieveIssueWithRights(user: User?, userTypeForWebServiceCalls: UserType, isPremiumKiosk: Boolean, issueIdentifier: Int, fromCache: Boolean) : Publications.Issue? {
    // Narrows the publication result to its first issue, or null.
    return retrievePublicationWithIssueRights(user, userTypeForWebServiceCalls, isPremiumKiosk, issueIdentifier, fromCache)?.issuesData?.getOrNull(0)
}

/**
 * Looks up recommended titles for an id with the fragment's user type and cache flag. Only a
 * recommendation of type "press_titles" is resolved, by mapping its ids onto all publications from
 * the categories call. Every failure, thrown or not, returns null.
 */
fun EneideTitleFragment.retrieveRecommendedTitle(id: Int) : List<Publications.PublicationItem>? {
    try {
        val recommendedIssue = WebServicesWrapper.getEpresseServicesInstance(userTypeForWebServiceCalls)
            .getRecommendedIssue(fromCache, id.toString())
        val ids = recommendedIssue?.recommendedPublication
            ?.takeIf { it.type == "press_titles" }?.ids
        if (ids != null) {
            // Ids missing from allPublications are dropped. Example: ids [3, 7] with only 3 known
            // gives a one-element list. A null categories response falls through to null.
            WebServicesWrapper.getElvaviaServicesInstance(userTypeForWebServiceCalls).getCategories(true, false, fromCache)?.getAllPublications()?.let { allPublications ->
                return ids.mapNotNull { id ->
                    allPublications[id] ?: return@mapNotNull null
                }
            }
        } else if (log.isDebugEnabled && recommendedIssue != null) {
            // Reached when a recommendation came back but its type is not "press_titles" or it has
            // no ids.
            log.warn("type ${recommendedIssue.recommendedPublication?.type} is not properly used.")
        }
    } catch (e: Exception) {
        // Failures give no recommendation
    }

    // Shared result for unmatched types, null responses and caught exceptions.
    return null
}

/**
 * Lists the issue's addons as containers tied to the parent publication. With a right, only addons
 * with rights are listed; without one, all addon issues are listed, or none when the list is null.
 */
fun getAddonsIssueContainerList(issue: Publications.Issue, publication: Publications.PublicationItem): List<MyPurchasesWrappers.IssueContainer> {
    return if (issue.hasRight()) {
        issue.getAddonsWithRights()
    } else {
        issue.addonsIssues ?: emptyList()
    }.map { MyPurchasesWrappers.IssueContainer(issue = it, parentPublication = publication) }
}

/**
 * Sends a stored in-app purchase receipt for validation and reports the outcome. A purchaseId, or
 * error code 10404, counts as success and triggers the success broadcast. Other error codes show
 * an error, while a response without an error or a thrown exception reschedules
 * EneidePurchaseIssueJob with the same extras.
 */
fun EneideTitleFragment.unlockIssueWithInApp(extras: PersistableBundleCompat) {
    // This try only covers reading the extras and launching the coroutine; exceptions inside the
    // coroutine body are not caught by it.
    try {
        // -1 marks a missing int and null a missing string; both are rejected at the check below.
        val currentIssueId = extras.getInt("issueId", -1)
        val offerId = extras.getInt("offerId", -1)
        val sku: String? = extras.getString("sku", null)
        val price = extras.getString("price", null)
        val purchaseReceipt = extras.getString("receipt", null)

        if (log.isDebugEnabled) {
            log.debug("Trying to unlock issue with parameters : issueId = '$currentIssueId' sku = '$sku' price = '$price' purchaseReceipt = '$purchaseReceipt'")
        }

        // Runs on the main dispatcher so the dialog and error handling touch the UI directly,
        // while the network call is awaited without blocking the thread.
        GlobalScope.launch(Dispatchers.Main) {
            // Null when the fragment is detached; every later dismiss handles that.
            val alertDialog = activity?.run { createAndShowLoadingDialog() }

            // Example: a blank sku takes this path, with no network call and no retry job.
            if (currentIssueId == -1 || offerId == -1 || sku.isNullOrBlank() || price.isNullOrBlank() || purchaseReceipt.isNullOrBlank()) {
                val message = "Unable to send the purchase receipt to Elvavia because one of the value is empty ! Current data: issueId{$currentIssueId} sku{$sku} price{$price} purchaseReceipt{$purchaseReceipt}"

                if (log.isDebugEnabled) {
                    log.warn(message)
                }

                // The invalid data is reported as an issue before the user sees the error.
                ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, Exception(message))

                activity?.run {
                    // Shows the app-side error message for code 41 in the loading dialog.
                    displayErrorMessage(this, alertDialog, getErrorMessage(this, ErrorSource.App, 41))
                }
            } else {
                try {
                    // No dispatcher is given, so the purchase call runs on Dispatchers.Default;
                    // its exceptions surface at await and go to the catch below.
                    val deferred = GlobalScope.async {  WebServicesWrapper.getElvaviaServicesInstance(false).purchase(offerId, currentIssueId, purchaseReceipt) }
                    val validateResponse = deferred.await()

                    // A non-null purchaseId is the normal success signal.
                    if (validateResponse?.purchaseId != null) {
                        if (log.isDebugEnabled) {
                            log.debug("Purchase validated by Elvavia !")
                        }

                        alertDialog?.dismiss()

                        // Send local broadcast
                        val intent = Intent("purchaseIssueJobSuccess").putExtra("issueId", currentIssueId)
                        // Unlike unlockRight, this broadcast has no category.
                        LocalBroadcastManager.getInstance(this@unlockIssueWithInApp.context).sendBroadcast(intent)
                    } else {
                        val error = validateResponse?.elvaviaError
                        if (error != null) {
                            // A missing code becomes -1, which takes the generic error branch.
                            val errorCode = error.code ?: -1
                            when {
                                // Treated exactly like the purchaseId success path: dismiss, then
                                // broadcast.
                                errorCode == 10404 -> {
                                    // Handled as a validated purchase
                                    if (log.isDebugEnabled) {
                                        log.debug("Purchase validated by Elvavia !")
                                    }

                                    alertDialog?.dismiss()

                                    // Send local broadcast
                                    val intent = Intent("purchaseIssueJobSuccess").putExtra("issueId", currentIssueId)
                                    LocalBroadcastManager.getInstance(this@unlockIssueWithInApp.context).sendBroadcast(intent)
                                }
                                else -> {
                                    val errorMessage = (error.message ?: "An error occurred when validating purchase.") +
                                        "Current data: issueId{$currentIssueId} sku{$sku} price{$price} purchaseReceipt{$purchaseReceipt}"
                                    // The error message and code are reported as a CallException
                                    // before the user sees the error.
                                    ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(
                                        true,
                                        WebServiceClient.CallException(errorMessage, errorCode)
                                    )

                                    // Without an activity, the dialog is only dismissed.
                                    activity?.run {
                                        displayErrorMessage(this, alertDialog, getErrorMessage(this, ErrorSource.Elvavia, errorCode))
                                    } ?: alertDialog?.dismiss()
                                }
                            }
                        } else {
                            // A null response, or one without an error, is treated as retryable.
                            activity?.run {
                                displayErrorMessage(this, alertDialog, fr.epresse.android.R.string.error_purchase_will_be_retried)
                            } ?: alertDialog?.dismiss()
                            // The same extras are scheduled again so the job can resend the
                            // receipt.
                            EneidePurchaseIssueJob.schedulePurchaseIssueJob(extras)
                        }
                    }
                } catch (e: Exception) {

                    if (log.isWarnEnabled) {
                        log.warn("An error occurred on PurchaseIssueJob! We reschedule the job", e)
                    }

                    // Any exception, including one from the purchase call, ends the same way as
                    // the retryable case.
                    activity?.run { displayErrorMessage(this, alertDialog, fr.epresse.android.R.string.error_purchase_will_be_retried) } ?: alertDialog?.dismiss()
                    EneidePurchaseIssueJob.schedulePurchaseIssueJob(extras)
                }
            }
        }
    } catch (e: Exception) {
        // Failures before the launch are only logged at debug level.
        if (log.isDebugEnabled) {
            log.debug("Exception $e")
        }
    }
}

/**
 * Unlock the title with credit or consumable
 */
fun EneideTitleFragment.purchaseWithConsumableOrCredit(publication: Publications.PublicationItem, issue: Publications.Issue, jobExtras: Bundle, intentFilterCategory: String) {
    // Credit or consumable unlock that always uses UserType.OTHER for the unlock call and sends no
    // start analytics. On success it writes creditNumber into the caller's jobExtras, logs the
    // unlock events, then publishes the remaining credit count. onError behaves like the premium
    // variant.
    unlockRight(
        this,
        issue,
        UserType.OTHER,
        intentFilterCategory,
        onStart = { _, _ -> },
        onSuccess = { context, _ ->
            jobExtras.putInt("creditNumber", issue.creditCost)
            EpresseApplication.getEpresseAnalyticsSender().logJobEvent(context, EpresseApplication.AzMEEventName.utilisation_credit_reussi.name, EpresseApplication.AzMEJobName.utilisation_credit.name, jobExtras)

            EpresseApplication.getEpresseAnalyticsSender().logEvent(context, EpresseApplication.AzMEEventName.acquisition.name, jobExtras)

            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.deblocage_titre.name, publication.publicationTitle, null)
            // Sent first category
            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.deblocage_categorie.name, publication.firstCategoryOrNull(), null)
            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.deblocage_sous_categorie.name, publication.firstCategoryOrNull(), null)

            EpresseApplication.getEpresseAnalyticsSender().logEndJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name)
            AdWordsConversionReporter.reportWithConversionId(context, "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "1.00", true)

            // Firebase User Property
            val bundle = Bundle()
            bundle.putBoolean(EpresseApplication.FirebaseUserAttributesName.client.name, true)
            bundle.putBoolean(EpresseApplication.FirebaseUserAttributesName.utilisation_credits.name, true)
            EpresseApplication.getEpresseAnalyticsSender().logUserProperties(context, bundle)

            try {
                // Wrapped in its own try so a failing user-info call cannot turn a completed
                // unlock into an onError call through onThrowable.
                WebServicesWrapper.getElvaviaServicesInstance(UserType.OTHER).getUserInfo()?.let {
                    val currentCredits = it.getCurrentCreditNumber().toInt()
                    val currentCreditsBundle = Bundle().apply {
                        putInt(EpresseApplication.FirebaseUserAttributesName.credits_restants.name, currentCredits)
                    }
                    // The remaining credit count goes to both analytics senders, under the
                    // credits_restants attribute.
                    EpresseApplication.getBatchAnalyticsSender().logUserProperty(EpresseApplication.BatchUserAttributesName.credits_restants.name, currentCredits)
                    EpresseApplication.getEpresseAnalyticsSender().logUserProperties(activity, currentCreditsBundle)
                }
            } catch (t: Throwable) {
                if (log.isWarnEnabled) {
                    log.warn("Unable to send new credit and consumable count for Analytics", t)
                }
            }
        },
        onError = { context, state, exception, alertDialog ->
            if (log.isWarnEnabled) {
                log.warn("Unable to purchase with premium credit", exception)
            }

            if (state == LockState.LOCK_OK) {
                // Reached only for a null or non-cloud response, so exception is null here, as in
                // the premium variant.
                if (ActivityController.IssueAnalyzer.isAConnectivityProblem(exception)) {
                    EpresseApplication.getEpresseAnalyticsSender().logEndJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name)
                } else {
                    EpresseApplication.getEpresseAnalyticsSender().logJobEvent(context, EpresseApplication.AzMEEventName.utilisation_credit_echec.name, EpresseApplication.AzMEJobName.utilisation_credit.name, jobExtras)
                    EpresseApplication.getEpresseAnalyticsSender().logEndJob(context, EpresseApplication.AzMEJobName.utilisation_credit.name)
                }

                displayErrorMessage(context, alertDialog)
            } else if (state == LockState.MAX_DEVICE_ERROR) {
                // The device limit fills the message; an empty string is used when the
                // configuration is missing.
                val configuration = EpresseApplication.getConfiguration()?.lockDeviceConfig
                val maxDeviceError = configuration?.maxDeviceError ?: ""
                val errorMessage = context.getString(fr.epresse.android.R.string.max_device_error, maxDeviceError)
                displayErrorMessage(context, alertDialog, errorMessage, SweetAlertDialog.ERROR_TYPE)
            } else {
                // Also covers a null state from a thrown exception.
                displayErrorMessage(context, alertDialog, fr.epresse.android.R.string.device_not_authorized_to_download_error, SweetAlertDialog.ERROR_TYPE)
            }
        })
}

/**
 * Creates, styles and shows the non-cancelable loading dialog used by every unlock flow. Because
 * the user cannot cancel it, each caller must either dismiss it or turn it into an error alert.
 */
fun Context.createAndShowLoadingDialog(): SweetAlertDialog {
    val context = this
    val alertDialog = SweetAlertDialog(context, 5)
    alertDialog.progressHelper?.barColor = ContextCompat.getColor(context, fr.epresse.android.R.color.colorPrimary)
    alertDialog.setCancelable(false)
    alertDialog.setTitleText(context.getString(fr.epresse.android.R.string.loading))
    alertDialog.show()

    return alertDialog
}

/**
 * Resolves the string resource only for an attached activity that is not finishing; otherwise it
 * does nothing.
 */
fun displayErrorMessage(activity: Activity?, alertDialog: SweetAlertDialog?, @StringRes errorMessageId: Int = fr.epresse.android.R.string.title_error_use_credit, errorType: Int = 3) {
    activity?.takeIf { !it.isFinishing }?.getString(errorMessageId)?.let { errorMessage ->
        displayErrorMessage(activity, alertDialog, errorMessage, errorType)
    }
}

fun displayErrorMessage(activity: Activity?, alertDialog: SweetAlertDialog?, errorMessage: String, errorType: Int = 3) {
    // Nothing happens for a missing or finishing activity; callers dismiss the dialog themselves
    // in that case.
    if (activity != null && !activity.isFinishing) {
        // Posting to the UI thread lets background callbacks from unlockRight call this.
        activity.runOnUiThread {
            alertDialog?.run {
                // Only a dialog still on screen is changed; a dismissed one stays dismissed.
                if (isShowing) {
                    changeAlertType(errorType)
                    setTitleSingleLine(false)
                    setTitleText(errorMessage)
                    setConfirmText(fr.epresse.android.R.string.alert_ok)
                    // The OK button is the only way left to close the now-error alert.
                    setConfirmClickListener { it.dismiss() }
                    show()
                }
            }
        }
    }
}

/**
 * Publishes the remaining credit count to both analytics senders; a null userInfo reports 0.
 */
fun EneideTitleFragment.sendCreditNumberAnalytics(userInfo: UserInfoResponse?) {
    val currentCredits = userInfo?.run { this.getCurrentCreditNumber().toInt() } ?: 0
    val currentCreditsBundle = Bundle().apply {
        putInt(EpresseApplication.FirebaseUserAttributesName.credits_restants.name, currentCredits)
    }

    // The first sender needs an activity and is skipped when the fragment is detached; the second
    // always runs.
    activity?.let { EpresseApplication.getEpresseAnalyticsSender().logUserProperties(it, currentCreditsBundle) }
    EpresseApplication.getBatchAnalyticsSender().logUserProperty(EpresseApplication.BatchUserAttributesName.credits_restants.name, currentCredits)
}

/**
 * Blocks the calling thread while it checks Panorama for articles. It returns true only for a
 * non-empty article list; a null response, a null or empty list, or any exception gives false.
 */
fun EneideTitleFragment.isCompatibleWithPanorama(issueIdentifier: Int) : Boolean {
    return runBlocking(Dispatchers.IO) {
        try {
            val response: ArticlesResponse? = GlobalScope.async(Dispatchers.IO) {
                this@isCompatibleWithPanorama.getKoin().get<PanoramaServices>().getArticles(issueIdentifier, true)
            }.await()
            // Example: an empty list gives false, and so does a null articles field, through the
            // elvis operator.
            return@runBlocking response?.articles?.let { articles -> !articles.isEmpty() }
                ?: false
        } catch (e: Exception) {
            if (log.isWarnEnabled) {
                log.warn("Unable to retrieve Panorama Articles",e)
            }

            return@runBlocking false
        }
    }
}
