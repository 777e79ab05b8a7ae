/*
 * Watches activity lifecycle events so that the PDF reader screens get a delegate and send
 * analytics. When a ReaderActivity is created, Batch messaging do-not-disturb is turned on and the
 * shared ePresseReaderDelegate is attached, or the reader is closed if no delegate is set.
 * Starting and stopping a ReaderActivity log screen and job events, using the bundle given to
 * setBundleforAzME. A flag set while a LoadingReaderActivity is started suppresses those events.
 * Do-not-disturb is turned off again when a ReaderActivity is destroyed.
 */
package com.evdarix.standalone.app.giepresse.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.batch.android.Batch
import com.elvavia.pdfreader.LoadingReaderActivity
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.delegate.ReaderDelegate
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.EpresseApplication.AnalyticsScreenName
import com.evdarix.standalone.app.giepresse.EpresseApplication.AzMEEventName
import com.evdarix.standalone.app.giepresse.EpresseApplication.AzMEJobName
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.log.LoggerFactory
import java.lang.ref.WeakReference

class ReaderLifecycleCallBack : Application.ActivityLifecycleCallbacks {
    private val log = LoggerFactory.getInstance("ReaderLifecycleCallBack")

    /**
     * Has to be assigned before a ReaderActivity is created, or addDelegateToReaderActivity closes
     * that reader.
     */
    var ePresseReaderDelegate: ReaderDelegate? = null
    /**
     * Extra analytics parameters passed with every reader event; it stays null until
     * setBundleforAzME is called.
     */
    private var bundleforAzME: Bundle? = null

    /**
     * True from a LoadingReaderActivity's onActivityStarted until its onActivityStopped.
     */
    private var isLoadingReaderStarted = false

    fun setBundleforAzME(bundleforAzME: Bundle) {
        this.bundleforAzME = bundleforAzME
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is ReaderActivity) {
            Batch.Messaging.setDoNotDisturbEnabled(true)
            addDelegateToReaderActivity(activity)
        }
    }


    fun addDelegateToReaderActivity(activity: ReaderActivity) {
        ePresseReaderDelegate?.run {
            // The delegate is attached only when its file URL text does not contain "dummy.dly";
            // otherwise the reader gets no delegate but is not finished.
            val isValidFile = !fileUrl().toString().contains("dummy.dly")
            val validDelegate = ePresseReaderDelegate.takeIf { isValidFile }
            validDelegate?.let {
                activity.readerDelegate = WeakReference(it)
            }
            // Makes the block return Unit even when validDelegate is null, so the fallback after
            // ?: runs only when ePresseReaderDelegate itself is null.
            Unit
        } ?: run {
            val visibleActivityCount = EpresseInterceptor.getUserVisibleActivityCount()
            val message = "Unable to start PdfReader because the delegate is not set." +
                    " Current visible activityCount=$visibleActivityCount"

            log.warn(message)
            ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, Exception(message))

            // set an empty delegate before closing the reader activity
            activity.readerDelegate = WeakReference(EPresseReaderDelegate())
            if (visibleActivityCount < 2) {
                // with fewer than two visible activities, open "my-purchases" directly through the deep link helper
                DeepLinkHelper.handleDeepLink(
                    activity,
                    "epresse://my-purchases",
                    false
                )
            }
            // In this branch the reader is always finished, whether or not the deep link was
            // opened.
            activity.finish()
        }
    }

    override fun onActivityStarted(activity: Activity) {
        when (activity) {
            is LoadingReaderActivity -> isLoadingReaderStarted = true
            // if we launch reader activity from loading reader activity, we should not send azme anlytics
            is ReaderActivity -> {
                // While a LoadingReaderActivity is started, a reader starting on top of it sends
                // none of these four events.
                if (!isLoadingReaderStarted) {
                    EpresseApplication.epresseAnalyticsSender.onStartActivity(
                        activity,
                        AnalyticsScreenName.visionneuse_pdf.name,
                        bundleforAzME
                    )
                    EpresseApplication.epresseAnalyticsSender
                        .logStartJob(
                            activity,
                            AzMEJobName.lecture.name,
                            bundleforAzME
                        )
                    // batch also gets an open screen event
                    EpresseApplication.batchAnalyticsSender
                        .onStartActivity(activity, AnalyticsScreenName.visionneuse_pdf.name, bundleforAzME)
                    EpresseApplication.batchAnalyticsSender.sendOpenScreenEvent(AnalyticsScreenName.visionneuse_pdf.name, bundleforAzME)
                }
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        // Uses the same guard as onActivityStarted, so the job end and screen end events are
        // skipped in the same cases as the start events.
        when (activity) {
            is LoadingReaderActivity -> isLoadingReaderStarted = false
            is ReaderActivity -> {
                if (!isLoadingReaderStarted) {
                    EpresseApplication.epresseAnalyticsSender.logJobEvent(
                        activity,
                        AzMEEventName.sortie_visionneuse.name,
                        AzMEJobName.lecture.name,
                        bundleforAzME
                    )
                    EpresseApplication.epresseAnalyticsSender.logEndJob(activity, AzMEJobName.lecture.name)
                    EpresseApplication.epresseAnalyticsSender.onEndActivity(activity)
                    EpresseApplication.batchAnalyticsSender.onEndActivity(activity)
                }
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is ReaderActivity) {
            Batch.Messaging.setDoNotDisturbEnabled(false)
        }
    }
}
