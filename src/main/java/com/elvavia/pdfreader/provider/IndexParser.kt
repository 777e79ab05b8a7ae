/*
 * Builds Entity objects from index.xml bytes with an XmlPullParser, driven by start and end tag
 * events and the last text it saw. Each entityMetadata start tag appends a new Entity. Later tags
 * write into allentities.last() until the next one appears. The boolean flags track nesting, so
 * zone areas can be summed and image items marked. After the document ends, only story, product
 * and photoreport entities go into entities, and then setSections runs.
 */
package com.elvavia.pdfreader.provider

import com.elvavia.logger.Logger
import com.elvavia.pdfreader.articlefragment.Entity
import java.io.ByteArrayInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class IndexParser : XMLV3Parser(){

    private var inEntityMetadata = false
    private var inZone = false
    private var inImageItem = false
    private var inZones = false
    private var inItem = false
    /**
     * Text of the latest TEXT event, which end tags read as the element's value. Whitespace
     * between tags can replace it before a parent's end tag arrives.
     */
    private var currentText: String? = ""


    fun parse(xmlData:ByteArray){

        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val parser = factory.newPullParser()
        parser.setInput(ByteArrayInputStream(xmlData), null)
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {

            when( eventType ){
                XmlPullParser.START_TAG->{
                    handleStartTag(parser)

                }
                XmlPullParser.END_TAG->{
                    handleEndTag(parser)
                }
                XmlPullParser.TEXT->currentText = parser.text
            }
            eventType = parser.next()
        }
        // Other types stay only in allentities.
        entities = allentities.filter{ it.type == "story" || it.type == "product" || it.type=="photoreport"  }.toMutableList()
        setSections()
    }

    /**
     * inEntityMetadata is reset first, so the closing entityMetadata tag is not passed to
     * setEntityField.
     */
    fun handleEndTag(parser:XmlPullParser){
        if (parser.name == "entityMetadata") {
            inEntityMetadata = false
        }
        if(inEntityMetadata){
            setEntityField(parser.name)
        }

        if(parser.name == "item") {
            // Needs an earlier entityMetadata, because last() throws NoSuchElementException on an
            // empty list.
            val entity = allentities.last()
            entity.hasItemImage = inImageItem
            // inZone is true only if a zone started after the latest item start.
            entity.hasZonesForItemImage = inZone
            inItem = false
        }

        // Marks the end of the image item's zones, so later zones stop adding to
        // firstImageSurface.
        if(parser.name == "zones" && inImageItem) {
            inZones = true
        }
        // Only the first image-typed item in an entity sets the flag. It stays set until the next
        // entityMetadata.
        if(parser.name == "type" && !inImageItem && inItem) {
            if (currentText == "image") {
                inImageItem =true
            }
        }

    }

    fun handleStartTag(parser:XmlPullParser){

        if (parser.name == "entityMetadata") {
            inEntityMetadata = true
            inImageItem = false
            inZones = false
            allentities.add(Entity())
        }
        if(parser.name == "zone"){
            inZone = true
            val entity = allentities.last().also {

                // Each page is added once, but each zone's area is still summed. For example,
                // zones of 100x50 and 20x10 on page 3 give page [3] and sumSurfaceEntity 5200.
                parser.getAttributeValue(null, "page").takeIf { it.isNotEmpty() }?.also { index ->
                    if (!it.page.contains(index.toInt()))
                        it.page = it.page + index.toInt()

                    // Each zone overwrites the page size, so the last zone's values stay.
                    it.pageWidth = IndexParserKt.parseFloatOrZero(parser.getAttributeValue(null, "pageWidth"))
                    it.pageHeight = IndexParserKt.parseFloatOrZero(parser.getAttributeValue(null, "pageHeight"))
                    val width = IndexParserKt.parseFloatOrZero(parser.getAttributeValue(null, "width"))
                    val height = IndexParserKt.parseFloatOrZero(parser.getAttributeValue(null, "height"))
                    it.sumSurfaceEntity += width * height
                    // only zones of the first image item, before its nested zones, count as the image surface
                    if (inImageItem && !inZones)
                        it.firstImageSurface += width * height
                }
            }
        }
        if(parser.name == "item") {
            inItem = true
            inZone = false
        }
    }

    /**
     * Maps a metadata child tag to an Entity field, taking the value from currentText. Unknown
     * tags are logged at level 5 and skipped.
     */
    fun setEntityField(tag:String){
        val entity = allentities.last()
        when(tag){
            "identifier"->entity.id = currentText
            "type"->entity.type = currentText
            "title"->entity.title = currentText
            "subSection"->entity.subSection = currentText
            "creator"->entity.creator = currentText
            "section"->entity.section = currentText
            else->Logger.log(5, "XML parsing error tag not supported: $tag")
        }
    }

}
