/*
 * Turns analytics callbacks into Crashlytics log lines of the form "type: name(params)". A line is
 * sent only while the inherited enabled flag is on, and it is echoed to debug output when
 * development logging is on. A job start saves its params and a start timestamp under the job
 * name; the job end looks these up, swaps the timestamp for elapsed seconds, sends them and drops
 * the entry. User properties, activity end and lifecycle events are ignored.
 */
package com.evdarix.standalone.app.giepresse.app

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talvovel.analytics.BasisAnalytics
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory

import java.util.HashMap

class CrashlyticsAnalyticsSender(defaultEnablingState: Boolean) : BasisAnalytics.BasisExtendedAnalyticsSender<Bundle>(defaultEnablingState) {
    val log: Logger
    var devModeEnabled = false
    /**
     * Holds the jobs still running, keyed by name. A second start with the same name overwrites
     * the first, and a start with a null name is not tracked.
     */
    val jobDuration = HashMap<String, Bundle>()

    init {
        log = LoggerFactory.getInstance(CrashlyticsAnalyticsSender::class.java)
    }

    override fun logError(where: Context?, name: String?, params: Bundle?) {
        sendLogToCrashlytics("Error", name, params)
    }

    override fun logEvent(where: Context?, name: String?, params: Bundle?) {
        sendLogToCrashlytics("Event", name, params)
    }

    override fun logStartJob(where: Context?, name: String?, params: Bundle?) {
        if (name != null) {
            val data = Bundle()
            if (params != null) {
                data.putAll(params)
            }
            // "duration" holds the start time until the job ends
            data.putLong("duration", System.currentTimeMillis())
            jobDuration[name] = data
        }
        // The start message carries the caller's params, not the copy that holds the timestamp.
        sendLogToCrashlytics("JobStart", name, params)
    }

    override fun enableDevelopmentLog(devModeEnabled: Boolean) {
        this.devModeEnabled = devModeEnabled
    }

    override fun logUserProperties(context: Context?, bundle: Bundle?) {
    }

    override fun onStartActivity(activity: Activity?, name: String?, parameters: Bundle?) {
        sendLogToCrashlytics("Screen", name, parameters)
    }

    override fun onEndActivity(activity: Activity?) {
    }

    override fun onLifeCycleEvent(activity: Activity?, instance: Any?, interceptode: ActivityController.Interceptor.InterceptorEvent?) {
    }

    override fun logEndJob(where: Context?, name: String?) {
        val params = jobDuration[name]
        if (params != null) {
            // A missing "duration" gives -1, which counts as no start time; nothing is sent then,
            // but the entry is still removed.
            var startTime: Long? = params.getLong("duration", -1)
            if (startTime == -1L) {
                startTime = null
            }
            if (startTime != null && startTime != -1L) {
                // For example, a start at 10000 ms and an end at 12500 ms give 2, because integer
                // division truncates.
                params.putLong("duration", (System.currentTimeMillis() - startTime) / 1000)
                sendLogToCrashlytics("JobEnd", name, params)
            }
            jobDuration.remove(name)
        }
    }

    override fun logJobEvent(where: Context?, type: String?, name: String?, params: Bundle?) {
        // The job type takes the name slot in the message; the name argument is not used.
        sendLogToCrashlytics("JobEvent", type, params)
    }

    override fun logJobError(where: Context?, type: String?, name: String?, params: Bundle?) {
        sendLogToCrashlytics("JobError", type, params)
    }

    fun sendLogToCrashlytics(type: String?, name: String?, params: Bundle?) {
        val message = "$type: $name($params)"
        if (devModeEnabled && log.isDebugEnabled) {
            log.debug("Logging '$message'")
        }
        if (this.isEnabled) {
            FirebaseCrashlytics.getInstance().log(message)
        }
    }

    fun setUserIdentifier(userIdentifier: String) {
        if (devModeEnabled && log.isDebugEnabled) {
            log.debug("Setting user identifier to value='$userIdentifier'")
        }
        if (this.isEnabled) {
            FirebaseCrashlytics.getInstance().setUserId(userIdentifier)
        }
    }
}
