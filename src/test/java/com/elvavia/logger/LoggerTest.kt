/*
 * Checks that Logger forwards define, log and send to every added crash sink in the order they
 * were added, and sendData to the data sink only.
 */
package com.elvavia.logger

import org.junit.Assert.assertEquals
import org.junit.Test

class LoggerTest {

    private val calls = mutableListOf<String>()

    private inner class Crash(val name: String) : CrashLoggerInterface {
        override fun define(context: String, key: String) { calls += "$name define $context=$key" }
        override fun log(level: Int, description: String) { calls += "$name log $level $description" }
        override fun send(exception: Exception) { calls += "$name send ${exception.message}" }
    }

    @Test
    fun fansEachCallOutToEveryRegisteredSinkInOrder() {
        Logger.add(Crash("a"))
        Logger.add(Crash("b"))
        Logger.add(object : DataLoggerInterface {
            override fun sendData(context: Map<String, String>) { calls += "data $context" }
        })

        Logger.define("issue", "42")
        Logger.log(3, "opened")
        Logger.send(IllegalStateException("boom"))
        Logger.sendData(mapOf(DataKey.ACTION.name to "open"))

        // Lines are grouped per call, not per sink: each call reaches both crash sinks before the
        // next call, and the data sink receives none of the crash calls.
        assertEquals(listOf(
            "a define issue=42", "b define issue=42",
            "a log 3 opened", "b log 3 opened",
            "a send boom", "b send boom",
            "data {ACTION=open}"), calls)
    }
}
