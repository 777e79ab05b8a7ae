/*
 * Fans each logging call out to registered sinks in the order they were added. Crash calls
 * (define, log, send) go to every crash logger, and data maps go to every data logger. The two
 * lists live in the companion object, so registration is shared across the process. With no sinks
 * added, each call does nothing.
 */
package com.elvavia.logger

class Logger {

    companion object {

        /**
         * Nothing here removes entries, so a sink added twice receives each call twice.
         */
        internal val crashloggers: ArrayList<CrashLoggerInterface> = arrayListOf()
        internal val dataloggers: ArrayList<DataLoggerInterface> = arrayListOf()

        /**
         * The overload is chosen by argument type, which decides which list the sink joins.
         */
        fun add(crashlogger: CrashLoggerInterface) {
            crashloggers.add(crashlogger)
        }

        fun add(datalogger: DataLoggerInterface) {
            dataloggers.add(datalogger)
        }

        fun define(context: String, key: String) {
            for (cli in crashloggers) {
                cli.define(context, key)
            }
        }

        fun log(level: Int, message: String) {
            for (cli in crashloggers) {
                cli.log(level, message)
            }
        }

        fun send(exception: Exception) {
            for (cli in crashloggers) {
                cli.send(exception)
            }
        }

        fun sendData(context: Map<String, String>) {
            for (dli in dataloggers) {
                dli.sendData(context)
            }
        }

    }
}
