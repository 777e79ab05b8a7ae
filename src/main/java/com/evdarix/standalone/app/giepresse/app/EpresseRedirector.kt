/*
 * Decides, for each activity the controller shows, whether the user should be sent elsewhere
 * first. The checks run in order. With no connectivity, or on an annotated activity, the splash
 * screen is marked as initialized. A blocking update sends any activity other than the splash
 * screen to the update popup. A splash screen not yet initialized draws other activities to it.
 * Otherwise the configuration is loaded from cache if missing, and null means stay.
 */
package com.evdarix.standalone.app.giepresse.app

import android.app.Activity
import android.content.Intent
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.app.SmartSplashScreenActivity
import com.talvovel.droid4me.cache.Values
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.smartappupdate.SmartAppUpdateActivity

class EpresseRedirector(private val connectivityListener: EpresseConnectivityListener,
                        @Suppress("UNUSED_PARAMETER") private val userDatabase: UserDatabase) : ActivityController.Redirector {

    private val log = LoggerFactory.getInstance("EpresseRedirector")

    override fun getRedirection(activity: Activity): Intent? {

        val shouldAvoidSplashScreenRedirection = activity.javaClass.isAnnotationPresent(AvoidFirstLaunchRedirection::class.java)

        // We see if the user is connected!
        if (!connectivityListener.hasConnectivity() || shouldAvoidSplashScreenRedirection) {
            SmartSplashScreenActivity.markAsInitialized(EpresseSplashScreenActivity::class.java, true)
        }

        val isSplashScreenActivity = (activity is EpresseSplashScreenActivity)

        if (!isSplashScreenActivity && EpresseApplication.getSmartAppUpdateManager().isBlockingUpdate) {
            // Null when already on the update activity, so the popup never redirects to itself.
            return if (activity !is SmartAppUpdateActivity) EpresseApplication.getSmartAppUpdateManager().createPopupIntent() else null
        }
        if (SmartSplashScreenActivity.isInitialized(EpresseSplashScreenActivity::class.java) == null) {
            // Not initialized yet: we display the Splash Screen
            return if (!isSplashScreenActivity) Intent(activity, EpresseSplashScreenActivity::class.java) else null
        }
        try {
            // A cache miss throws CacheException, which is only logged. The configuration then
            // stays null, and a later call tries again.
            if (EpresseApplication.getConfiguration() == null) {
                EpresseApplication.setConfiguration(WebServicesWrapper.getEpresseServicesInstance().configurationOnlyFromCache)
            }

        } catch (exception: Values.CacheException) {
            if (log.isWarnEnabled) {
                log.warn("Can not retrieve the configuration from cache", exception)
            }
        }

        // No redirection
        return null
    }

}
