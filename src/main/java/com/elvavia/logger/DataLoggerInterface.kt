/*
 * Contract for a sink that receives string key-value data maps.
 */
package com.elvavia.logger

interface DataLoggerInterface {
    fun sendData(context: Map<String, String>)
}
