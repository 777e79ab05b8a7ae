/*
 * Sends a purchase receipt to the Elvavia services from a background job and turns the reply into
 * a job result. createBundleForJob packs the purchase into a PersistableBundleCompat.
 * schedulePurchaseIssueJob queues a job carrying that bundle, which runs only with a network
 * connection, and onRunJob reads the same keys back, checks them and calls purchase. A purchaseId
 * or error code 10404 sends a local "purchaseIssueJobSuccess" broadcast with the issueId; other
 * service errors are reported and fail, while no answer or an exception reschedules.
 */
package com.evdarix.standalone.app.giepresse.service.job

import android.content.Intent

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.droid4me.ws.WebServiceClient

/**
 * Sends a stored store-purchase receipt to Elvavia in the background and retries until the
 * service gives a definite answer.
 */
class EneidePurchaseIssueJob : Job() {

    companion object {

        /**
         * The key names written here must match the ones onRunJob reads, or the job sees -1 or
         * null and fails without retrying.
         */
        @JvmStatic
        fun createBundleForJob(issueId: Int, offerId: Int, skuName: String, price: String, receipt: String, priceWithoutCurrency: Double, priceCurrencyCode: String): PersistableBundleCompat {
            val extras = PersistableBundleCompat()
            extras.putInt("issueId", issueId)
            extras.putInt("offerId", offerId)
            extras.putString("sku", skuName)
            extras.putString("price", price)
            extras.putString("receipt", receipt)
            extras.putString("priceCurrencyCode", priceCurrencyCode)
            extras.putDouble("priceWithoutCurrency", priceWithoutCurrency)
            return extras
        }

        /**
         * Each call builds and schedules a request tagged "eneidePurchaseIssueJob". With linear
         * backoff the wait before a retry grows by about 60 000 ms per failed attempt, so roughly
         * 60 s, then 120 s, then 180 s.
         */
        fun schedulePurchaseIssueJob(extras: PersistableBundleCompat) {
            JobRequest.Builder("eneidePurchaseIssueJob")
                // wait at least 50ms and at most 500ms
                .setExecutionWindow(50L, 500L)
                // retry with linear backoff
                .setBackoffCriteria(60_000L, JobRequest.BackoffPolicy.LINEAR)
                // don't require that the device is charging
                .setRequiresCharging(false)
                // don't require that the device is idle
                .setRequiresDeviceIdle(false)
                // only run when the there is an available network connection
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                // pass this PersistableBundleCompat to the job
                .setExtras(extras)
                // enforce the requirements above
                .setRequirementsEnforced(true)
                // don't update if one is already scheduled
                .setUpdateCurrent(false)
                .build()
                .schedule()
        }

        /**
         * Shared by every job instance; callers check the level before building messages.
         */
        @JvmField
        val log: Logger = LoggerFactory.getInstance(EneidePurchaseIssueJob::class.java)

    }

    override fun onRunJob(params: Job.Params): Result {
        val extras = params.extras
        // -1 stands for a missing int and is rejected by the check below, so a stored id of -1 is
        // refused too.
        val issueId = extras.getInt("issueId", -1)
        val offerId = extras.getInt("offerId", -1)
        val sku = extras.getString("sku", null)
        val price = extras.getString("price", null)
        val purchaseReceipt = extras.getString("receipt", null)

        if (log.isDebugEnabled) {
            log.debug("Running the PurchaseIssueJob with parameters : issueId = '$issueId' sku = '$sku' price = '$price' purchaseReceipt = '$purchaseReceipt'")
        }

        // Missing input returns FAILURE rather than RESCHEDULE, because a retry would read the
        // same extras and fail the same way.
        if (issueId == -1 || offerId == -1 || sku.isNullOrBlank() || price.isNullOrBlank() || purchaseReceipt.isNullOrBlank()) {
            val logMessage = "Unable to send the purchase receipt to Elvavia because one of the value is empty ! Current data: issueId{$issueId} sku{$sku} price{$price} purchaseReceipt{$purchaseReceipt}"
            if (log.isDebugEnabled) {
                log.warn(logMessage)
            }
            // The report is sent whatever the log level; only the warn line depends on debug
            // logging.
            ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, Exception(logMessage))
            return Result.FAILURE
        }

        try {
            val elvaviaServices = WebServicesWrapper.getElvaviaServicesInstance(false)
            val result = elvaviaServices.purchase(offerId, issueId, purchaseReceipt)

            // A non-null purchaseId wins over any elvaviaError, and a null result skips both
            // branches and reaches the reschedule below.
            if (result?.purchaseId != null) {
                if (log.isDebugEnabled) {
                    log.debug("Purchase validated by Elvavia !")
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("purchaseIssueJobSuccess")
                        .putExtra("issueId", issueId))
                return Result.SUCCESS
            } else if (result?.elvaviaError != null) {
                // 10404 is handled as an already validated purchase
                if (result?.elvaviaError?.code ?: -1 == 10404) {
                    if (log.isDebugEnabled) {
                        log.debug("Purchase validated by Elvavia !")
                    }

                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("purchaseIssueJobSuccess")
                            .putExtra("issueId", issueId))
                    return Result.SUCCESS
                } else {
                    val logMessage = "${result?.elvaviaError?.message
                            ?: "An error occurred when validating purchase."}Current data: issueId{$issueId} sku{$sku} price{$price} purchaseReceipt{$purchaseReceipt}"
                    // The service's code is passed on, or -1 when it has none, and FAILURE stops
                    // further retries for this receipt.
                    ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, WebServiceClient.CallException(logMessage, result?.elvaviaError?.code
                            ?: -1))
                    return Result.FAILURE
                }
            } else {
                // Actually means that the job will be retried.
                return Result.RESCHEDULE
            }

        } catch (anException: Exception) {
            // Any exception from getting the services or from purchase, such as a network failure,
            // is logged and retried with the backoff set at scheduling.
            if (log.isWarnEnabled) {
                log.warn("An error occurred on PurchaseIssueJob! We reschedule the job", anException)
            }
            // Actually means that the job will be retried.
            return Result.RESCHEDULE
        }
    }

}
