/*
 * Builds JSONObject trees through a lambda DSL. A stack of objects lets nested json calls fill
 * inner objects before they are placed into outer ones.
 */
package com.elvavia.documentdownloader

import java.util.ArrayDeque
import java.util.Deque
import org.json.JSONObject

class JsonObjectBuilder {
    private val deque: Deque<JSONObject> = ArrayDeque()

    fun json(build: JsonObjectBuilder.() -> Unit): JSONObject {
        deque.push(JSONObject())
        build()

        return deque.pop()
    }

    /**
     * A member extension, so inside a json block it takes precedence over the standard Pair to. It
     * writes into the innermost open object, so json { "a" to json { "b" to 1 } } gives
     * {"a":{"b":1}}.
     */
    infix fun <T> String.to(target: T) {
        deque.peek().put(this, target)
    }

}

/**
 * Uses a fresh builder each time, so separate calls never share a stack.
 */
fun json(build: JsonObjectBuilder.() -> Unit): JSONObject {
    return JsonObjectBuilder().json(build)
}
