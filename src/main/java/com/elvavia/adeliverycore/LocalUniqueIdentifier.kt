package com.elvavia.adeliverycore

/**
 * The device's local id as JNICore stores it in the default preferences: a random UUID string, or
 * an external id of at most 255 characters.
 */
typealias LocalUniqueIdentifier = String
