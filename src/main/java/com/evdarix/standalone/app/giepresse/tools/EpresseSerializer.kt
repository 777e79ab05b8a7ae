/*
 * Turns lists into a JSON array with one shared Gson instance and parses such arrays back element
 * by element into the requested class.
 */
package com.evdarix.standalone.app.giepresse.tools

import com.google.gson.Gson

import org.json.JSONArray

class EpresseSerializer {

    @JvmField
    val gsonMagic: Gson = Gson()

    fun <T> serializeList(list: List<T>): String = gsonMagic.toJson(list)

    fun <T> deserializeList(str: String, clazz: Class<T>): List<T> {

        val jsonArray = JSONArray(str)
        val len = jsonArray.length()
        var i = 0
        val items = mutableListOf<T>()

        // An empty array skips the do-while and yields an empty list; each element's JSON text is
        // parsed on its own.
        if (len > 0) {
            do {
                val item = gsonMagic.fromJson(jsonArray.getString(i++), clazz)
                items.add(item)
            } while (i < len)
        }

        return items
    }
}
