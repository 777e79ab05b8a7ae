/*
 * Maps each connection kind to whether it counts as connected.
 */
package com.talvovel.connectivitylistener.library

enum class ConnectivityInformation(val isConnected: Boolean) {
    WIFI(true),
    MOBILE(true),
    OTHER(true),
    DISCONNECTED(false);
}
