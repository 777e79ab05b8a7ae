package com.elvavia.logger

/**
 * Crash-report sink registered through Logger.add; every registered instance receives each call.
 */
interface CrashLoggerInterface {
    /**
     * Associate a value with a key.
     */
    fun define(context: String, key: String)

    /**
    * log to crash reports
    *
    * @param level Log level of the message.
    * @param description Message to be added to crash logs.
    */
    fun log(level: Int, description: String)

    /**
     * log a non fatal exception
     * @param exception : Exception to report
     */
    fun send(exception: Exception)
}
