/*
 * Watches network connectivity and passes each real change on to the rest of the app. The listener
 * registers itself when it is built. When a reported state differs from the last one kept, it
 * sends a local broadcast carrying the new state. It then pushes that state to the web services
 * wrapper and to every bitmap downloader instance. It also exposes the current connection and the
 * background restriction status as an int.
 */
package com.evdarix.standalone.app.giepresse.app

import android.content.Context
import android.content.Intent
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.talvovel.connectivitylistener.library.ConnectivityInformation
import com.talvovel.connectivitylistener.library.ConnectivityListener
import com.talvovel.connectivitylistener.library.OnConnectivityInformationChangedListener
import com.talvovel.connectivitylistener.library.RestrictBackgroundStatus
import com.talvovel.droid4me.app.SmartApplication
import com.talvovel.droid4me.download.BitmapDownloader
import com.talvovel.droid4me.log.LoggerFactory
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager

class EpresseConnectivityListener(private val context: Context) : ConnectivityListener(context),
        OnConnectivityInformationChangedListener {

  companion object {

  }

  private val log = LoggerFactory.getInstance("EpresseConnectivityListener")

  private var isCurrentlyConnected = false

  init {
    setListener(this)
    // Starting at true means a first "connected" report counts as no change and sends nothing,
    // while a first "disconnected" report does broadcast.
    isCurrentlyConnected = true
  }

  override fun onConnectivityInformationChanged(connectivityInformation: ConnectivityInformation) {
    val isConnected = connectivityInformation.isConnected
    // Repeated reports of the same state are ignored, so listeners only hear about actual
    // transitions.
    if (isCurrentlyConnected != isConnected) {
      if (log.isInfoEnabled) {
        log.info("Received an Internet connectivity change event: the connection is now " + if (isConnected) "on" else "off")
      }
      LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("connectivityChangedAction")
              .putExtra("hasConnectivity", isConnected))
      // We notify the dependent services
      notifyServices(isConnected)
      isCurrentlyConnected = isConnected
    }

  }

  fun hasConnectivity() = connectionInformation.isConnected

  fun getIntFromSDK(status: RestrictBackgroundStatus): Int {
    return when (status) {
      RestrictBackgroundStatus.ENABLED -> 3
      RestrictBackgroundStatus.WHITELISTED -> 2
      RestrictBackgroundStatus.DISABLED -> 1
      RestrictBackgroundStatus.OTHER -> 0
    }
  }

  fun getRestrictBackgroundInt() = getIntFromSDK(restrictBackgroundStatus)

  fun notifyServices(isConnected: Boolean) {
    // Services stay untouched until the application's onCreate is done. The caller still records
    // the new state, so a change that arrives earlier is never pushed to them later.
    if (!SmartApplication.isOnCreatedDone()) {
      return
    }
    WebServicesWrapper.setConnected(isConnected)
    for (i in 0 until BitmapDownloader.INSTANCES_COUNT) {
      BitmapDownloader.getInstance(i).setConnected(isConnected)
    }
  }

}
