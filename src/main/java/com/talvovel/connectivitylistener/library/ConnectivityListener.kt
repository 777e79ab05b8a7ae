package com.talvovel.connectivitylistener.library

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

/**
 * Reads the current connection and the background-data restriction from the system, and once registered tells its
 * listener of every connectivity change the system broadcasts.
 */
open class ConnectivityListener(context: Context) {

    /**
     * Registering on the application context keeps the receiver from holding a short-lived
     * Activity; the given context is used when it has no application context.
     */
    private val applicationContext: Context = context.applicationContext ?: context

    /**
     * Looked up on every read. When the service is absent this is null, so the connection reads
     * DISCONNECTED and the restriction reads OTHER.
     */
    private val connectivityManager: ConnectivityManager?
        get() = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    private var listener: OnConnectivityInformationChangedListener? = null

    private var receiver: BroadcastReceiver? = null

    /**
     * The current connection; DISCONNECTED when no network is connected.
     */
    val connectionInformation: ConnectivityInformation
        get() {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager?.activeNetworkInfo
            @Suppress("DEPRECATION")
            return when {
                // A network that is known but not connected counts as DISCONNECTED, the same as no
                // network at all.
                networkInfo == null || networkInfo.isConnected == false -> ConnectivityInformation.DISCONNECTED
                networkInfo.type == ConnectivityManager.TYPE_WIFI -> ConnectivityInformation.WIFI
                networkInfo.type == ConnectivityManager.TYPE_MOBILE -> ConnectivityInformation.MOBILE
                else -> ConnectivityInformation.OTHER
            }
        }

    /**
     * Whether the user restricts the background data of the app (data saver).
     */
    val restrictBackgroundStatus: RestrictBackgroundStatus
        get() = when (connectivityManager?.restrictBackgroundStatus) {
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> RestrictBackgroundStatus.ENABLED
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> RestrictBackgroundStatus.WHITELISTED
            ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> RestrictBackgroundStatus.DISABLED
            else -> RestrictBackgroundStatus.OTHER
        }

    fun setListener(listener: OnConnectivityInformationChangedListener?) {
        this.listener = listener
    }

    /**
     * Starts listening to the connectivity changes; the listener is told the connection at each change.
     */
    fun register() {
        // A second call is ignored, so each change reaches the listener once.
        if (receiver != null) {
            return
        }
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The connection is read afresh, not taken from the intent. The listener is read
                // when the broadcast arrives, so setListener after register still applies, and a
                // null listener drops the change.
                listener?.onConnectivityInformationChanged(connectionInformation)
            }
        }
        receiver = newReceiver
        @Suppress("DEPRECATION")
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // RECEIVER_NOT_EXPORTED exists from API 33. It stops other apps from sending to this
        // receiver, while system broadcasts like this one still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            applicationContext.registerReceiver(newReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(newReceiver, filter)
        }
    }

}
