/*
 * Sets up third-party managers for the application. Two builder functions return an app-rating
 * manager and an update-popup manager. Each is configured with the build's application id, its
 * development flag, a popup activity, and remote-config cache and timeout values. The initBatch
 * extension configures the Batch push SDK's icon, config, notification interceptor and channel
 * name, and logs the last known push token when debug logging is on.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.batch.android.Batch
import com.batch.android.BatchNotificationInterceptor
import com.batch.android.Config
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.smartapprating.RemoteConfigFactory
import com.talvovel.smartapprating.SmartAppRatingManager
import com.talvovel.smartappupdate.SmartAppUpdateManager
import com.talvovel.smartappupdate.bo.RemoteConfigMatchingInformation
import fr.epresse.android.BuildConfig
import fr.epresse.android.R

private val log = LoggerFactory.getInstance("EpresseApplication+ext")

/**
 * The builder gets the application context, not the one passed in, so an activity passed here is
 * not what the builder holds.
 */
internal fun initAppRatingManager(context: Context): SmartAppRatingManager {
    return SmartAppRatingManager.Builder(context.applicationContext)
        .setApplicationId(BuildConfig.APPLICATION_ID)
        .setIsInDevelopmentMode(BuildConfig.DEVELOPMENT_MODE)
        .setApplicationVersionName("6.9.2")
        .setRatePopupActivity(AppRatingActivity::class.java)
        .setFactory(RemoteConfigFactory(maxConfigCacheDuration = 3600000L, synchronousTimeoutDuration = 6000L))
        .build()
}

/**
 * Unlike the rating manager, the builder here receives the context exactly as passed.
 */
internal fun initUpdatePopupManager(context: Context): SmartAppUpdateManager {
    return SmartAppUpdateManager
        .Builder(context, 135, BuildConfig.DEVELOPMENT_MODE)
        .setFallbackUpdateApplicationId(BuildConfig.APPLICATION_ID)
        .setRemoteConfigMatchingInformation(RemoteConfigMatchingInformation())
        .setSynchronousTimeoutDuration(6000L)
        .setMaxConfigCacheDuration(3600000L)
        .setUpdatePopupActivity(AppUpdateActivity::class.java)
        .build()
}

internal fun EpresseApplication.initBatch() {
    // Change batch settings.
    Batch.Push.setSmallIconResourceId(R.drawable.ic_notification)

    Batch.setConfig(Config("YOUR_BATCH_API_KEY"))

    // Make the pushed notifications publicly visible.
    Batch.Push.setNotificationInterceptor(object : BatchNotificationInterceptor() {
        // Starts from the SDK's own builder for this push and changes only its visibility to
        // public. If the superclass returns null, null is passed back unchanged.
        override fun getPushNotificationCompatBuilder(
            context: Context, defaultBuilder: NotificationCompat.Builder, pushIntentExtras: Bundle, notificationId: Int
        ): NotificationCompat.Builder? {
            val builder = super.getPushNotificationCompatBuilder(context, defaultBuilder, pushIntentExtras, notificationId)
            builder?.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            return builder
        }
    })

    // Set the notification channel name.
    Batch.Push.getChannelsManager().setChannelNameProvider {
        getString(R.string.notification_channel_batch_title)
    }
    // The guard keeps the token lookup and string building from running when debug logging is off.
    if (log.isDebugEnabled) {
        log.debug("The device identifier from Batch SDK is '${Batch.Push.getLastKnownPushToken()}'")
    }
}
