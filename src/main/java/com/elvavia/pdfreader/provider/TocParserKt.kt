/*
 * Kotlin extensions on org.json types that let TocParser turn a JSON array of objects into a list
 * of maps. JvmName sets the class name that Java callers see.
 */
@file:JvmName("TocParserKt")

package com.elvavia.pdfreader.provider

import org.json.JSONArray
import org.json.JSONObject

/**
 * Elements are read lazily as the iterator advances. An element that is not an object throws
 * ClassCastException.
 */
fun JSONArray.iterator(): Iterator<JSONObject> = (0 until this.length())
    .asSequence().map { this.get(it) as JSONObject }.iterator()


fun JSONArray.toArraylist(): ArrayList<Map<String, Any>> {

    val result = ArrayList<Map<String, Any>>()

    this.iterator().forEach {
        result.add(it.toMutableMap())
    }
    return result
}
/**
 * Each element goes through toString and then toInt, so 3 and "3" both give 3. A value like 2.5
 * throws NumberFormatException.
 */
fun JSONArray.toIntArray(): List<Int> {
    val result = ArrayList<Int>()
    for (i in 0 until this.length()){
        result.add(this.get(i).toString().toInt())
    }
    return result
}

/**
 * Keys follow the order of keys(). Nested objects, other arrays and JSONObject.NULL are stored as
 * the org.json values themselves.
 */
fun JSONObject.toMutableMap(): Map<String, Any> {
    val obj= this
    val keysItr: Iterator<String> = this.keys()
    val result = mutableMapOf<String, Any>()
    while (keysItr.hasNext()) {
        val key = keysItr.next()
        // page lists are turned into plain Int lists, other values are kept as they are
        val value: Any = when(key){
            "pdfPages" -> (obj.get(key) as JSONArray).toIntArray()
            else -> obj.get(key)
        }

        result[key] = value
    }
    return result
}
