/*
 * Callback interface taking a ConnectivityInformation value through its single method.
 */
package com.talvovel.connectivitylistener.library

interface OnConnectivityInformationChangedListener {

    fun onConnectivityInformationChanged(connectivityInformation: ConnectivityInformation)

}
