/*
 * Builds entities from toc.json. It reads the "entities" array into maps with toArraylist, turns
 * each map into an Entity, copies every one into entities, and then runs setSections. The "bonus"
 * array is stored as raw maps. A JSONException is logged at level 6 and ends parsing, so a missing
 * "bonus" key leaves the entities filled and bonuses unchanged.
 */
package com.elvavia.pdfreader.provider

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.articlefragment.Entity
import org.json.JSONException
import org.json.JSONObject

class TocParser : XMLV3Parser(){

    fun parse(jsonData: ByteArray){
        // Kotlin's String(ByteArray) decodes as UTF-8.
        val jsonString = String(jsonData)

        try {
            val jsonRootObject = JSONObject(jsonString)

            val jsonArray = jsonRootObject.getJSONArray("entities")
            val entities: ArrayList<Map<String, Any>> = jsonArray.toArraylist()
            setEntities(entities)
            // Unlike IndexParser, no entity is filtered out by type.
            this.entities.addAll(allentities)
            setSections()

            val jsBonus = jsonRootObject.getJSONArray("bonus")
            bonuses = jsBonus.toArraylist()

        } catch (e: JSONException) {
            Logger.log(6, e.localizedMessage!!)
        }
    }
    fun setEntities(entities: ArrayList<Map<String, Any>>){
        entities.forEach {
            val entity = Entity()
            entity.apply {
                // A missing key gives the text "null" here, not a null value.
                id = it["id"].toString()
                creator = it["creator"].toString()
                section = it["section"].toString()
                title = it["title"].toString()
                type = it["type"].toString()
                pageHeight = 1.0f; pageWidth = 1.0f
                firstImage =it["firstImage"]?.toString()
                // One number fills both area fields, for example "0.25" gives 0.25 to each.
                // Non-numeric text throws NumberFormatException, which the JSONException handler
                // does not catch.
                sumSurfaceEntity = it["firstImageSurface"]?.toString()?.let{surface->surface.toFloat()}?: 0f
                firstImageSurface = sumSurfaceEntity
                // Relies on toMutableMap having turned pdfPages into an Int list; a missing key
                // gives an empty list.
                page = it["pdfPages"] as MutableList<Int>? ?: mutableListOf()
            }
            allentities.add(entity)
        }
    }

}
