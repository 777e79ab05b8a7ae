/*
 * Sends crash-logger calls to Crashlytics as custom keys, recorded exceptions and level-tagged log
 * lines.
 */
package com.evdarix.standalone.app.giepresse.app

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elvavia.logger.CrashLoggerInterface

class CrashlyticsLogger : CrashLoggerInterface {
    override fun define(context: String, key: String) {
        // The key is the first argument and the context string is stored as its value.
        FirebaseCrashlytics.getInstance().setCustomKey(key, context)
    }

    override fun send(execption: Exception) {
        FirebaseCrashlytics.getInstance().recordException(execption)
    }

    override fun log(i: Int, message: String) {
        // Level 4 and any unlisted value map to "I".
        val level = when (i) {
            2 -> "V"
            3 -> "D"
            5 -> "W"
            6 -> "E"
            7 -> "A"
            else -> "I"
        }
        FirebaseCrashlytics.getInstance().log("$level/Reader: $message")
    }
}
