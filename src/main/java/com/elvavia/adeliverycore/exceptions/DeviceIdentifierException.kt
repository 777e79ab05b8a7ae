/*
 * Thrown by JNICore when a device id is too long or has changed.
 */
package com.elvavia.adeliverycore.exceptions

class DeviceIdentifierException(message: String): Exception(message)
