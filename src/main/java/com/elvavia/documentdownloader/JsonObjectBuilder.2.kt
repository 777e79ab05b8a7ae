package com.elvavia.documentdownloader

import org.json.JSONObject

/**
 * Runs build on a fresh JsonObjectBuilder and returns the resulting JSONObject.
 */
fun json(build: JsonObjectBuilder.() -> Unit): JSONObject {
    return JsonObjectBuilder().json(build)
}
