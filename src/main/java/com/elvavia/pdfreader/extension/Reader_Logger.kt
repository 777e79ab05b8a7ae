/*
 * Builds reader analytics records and hands them to Logger, while the define calls set two named
 * logging contexts, "READER_VIEW" and "READING_DOCUMENT". Each record fills the same six keys:
 * labels, page, type, section, timestamp and action, and any value that is missing is written as
 * the literal string "null". dispatchReadingInformationForDataLogger picks the record shape by
 * reading mode: PDF mode sends one record per page, and other modes send one article record. All
 * records go through sendLog, which drops them unless PDFReaderLogger.dlyDocDataID is non-empty.
 */
package com.elvavia.pdfreader.extension

import android.annotation.SuppressLint
import com.elvavia.logger.DataKey
import com.elvavia.logger.DocumentDataKey
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.InfosForLogger
import com.elvavia.pdfreader.ModeType
import com.elvavia.pdfreader.articlefragment.Entity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sends an "open" record that carries only a timestamp; every other document field is "null".
 */
fun Logger.Companion.openReader() {

    val data = HashMap<String, String>()

    data[DocumentDataKey.LABELS.name] = "null"
    data[DocumentDataKey.PAGE.name] = "null"
    data[DocumentDataKey.TYPE.name] = "null"
    data[DocumentDataKey.SECTION.name] = "null"
    data[DocumentDataKey.TIMESTAMP.name] = "${PDFReaderLogger.timeStamp()}"
    data[DataKey.ACTION.name] = "open"

    sendLog(data)
}

fun Logger.Companion.closeReader() {

    val data = HashMap<String, String>()

    data[DocumentDataKey.LABELS.name] = "null"
    data[DocumentDataKey.PAGE.name] = "null"
    data[DocumentDataKey.TYPE.name] = "null"
    data[DocumentDataKey.SECTION.name] = "null"
    data[DocumentDataKey.TIMESTAMP.name] = "null"
    data[DataKey.ACTION.name] = "close"

    sendLog(data)

    // Once the close record is queued, both contexts are reset by defining them with an empty
    // value.
    define("", "READER_VIEW")
    define("", "READING_DOCUMENT")
}

/**
 * A null id counts as leaving the document, so it runs closeReader. Otherwise a type named T with
 * id "42" yields the context value "T_42".
 */
fun Logger.Companion.defineDocContext(type : PDFReaderLogger.FileType,
                                      id : String?) {

    if (id == null)
        closeReader()
    else
        define("${type.name}_$id", "READING_DOCUMENT")
}

fun Logger.Companion.definePDFViewContext(
    page : String,
    zoom : Float) {

    // Page "3" at zoom 1.5f gives "PDF_page_3_x1.5".
    define(
        "PDF_page_${page}_x$zoom",
        "READER_VIEW")
}

fun Logger.Companion.defineXMLViewContext(
    reader : PDFReaderLogger.XmlReader,
    xmlEntity : PDFReaderLogger.XmlEntity,
    identifier : String) {

    // Builds "XML_<reader>_<entity>_<identifier>" from the two enum names and the raw identifier.
    define(
        "XML_${reader.name}_${xmlEntity.name}_$identifier",
        "READER_VIEW")
}

/*
    SEND EVENTS
 */

fun Logger.Companion.event(label : String,
                           sendInfos: InfosForLogger,
                           type : String,
                           action : String) {

    // Section stays "null" when there is no entity or when its section is null or empty.
    var section = "null"
    val entity = sendInfos.entity
    if (entity != null && !entity.section.isNullOrEmpty())
        section = "${entity.section}"

    // Only the first page entry is logged. An empty list or a null first element leaves "null".
    var pageName = "null"
    val array = sendInfos.page
    if (array.isNotEmpty()) {
        val name = array.first()
        if (name != null) pageName = name
    }

    val data = HashMap<String, String>()

    data[DocumentDataKey.LABELS.name] = label
    data[DocumentDataKey.PAGE.name] = pageName
    data[DocumentDataKey.TYPE.name] = type
    data[DocumentDataKey.SECTION.name] = section
    data[DocumentDataKey.TIMESTAMP.name] = "${PDFReaderLogger.timeStamp()}"
    data[DataKey.ACTION.name] = action

    sendLog(data)
}

fun Logger.Companion.event(label : String,
                           entity: Entity?,
                           type : String,
                           action : String) {

    var section = "null"
    if (entity != null && !entity.section.isNullOrEmpty())
        section = "${entity.section}"

    // Typed Any so that the first page element can be stored whatever its type; it is turned into
    // a string at the PAGE key.
    var pageName:Any = "null"
    if(entity?.page?.isNotEmpty() == true){
        pageName = entity.page.first()
    }

    val data = HashMap<String, String>()

    data[DocumentDataKey.LABELS.name] = label
    data[DocumentDataKey.PAGE.name] = "$pageName"
    data[DocumentDataKey.TYPE.name] = type
    data[DocumentDataKey.SECTION.name] = section
    data[DocumentDataKey.TIMESTAMP.name] = "${PDFReaderLogger.timeStamp()}"
    data[DataKey.ACTION.name] = action

    sendLog(data)
}

/**
 * In PDF mode one "open_page" record is sent per page. In any other mode one "open_article" record
 * is sent, but only when an entity exists; otherwise nothing is logged.
 */
fun Logger.Companion.dispatchReadingInformationForDataLogger(sendInfos : InfosForLogger) {
    val entity = sendInfos.entity
    val mode = sendInfos.mode
    when (mode) {
        ModeType.PDF -> {
            definePDFViewContext(sendInfos)
        }
        else -> { if (entity != null) defineXMLViewContext(entity) }
    }
}

/*
SEND EVENTS
*/

fun Logger.Companion.definePDFViewContext(sendInfos : InfosForLogger) {

    var section = "null"
    val entity = sendInfos.entity
    if (entity != null && !entity.section.isNullOrEmpty())
        section = "${entity.section}"

    // Each page string serves as both label and page, and the orientation is stringified as the
    // type. An empty page list sends no records.
    sendInfos.page.forEach { it ->
        val data = HashMap<String, String>()

        data[DocumentDataKey.LABELS.name] = it
        data[DocumentDataKey.PAGE.name] = it
        data[DocumentDataKey.TYPE.name] = "${sendInfos.orientation}"
        data[DocumentDataKey.SECTION.name] = section
        data[DocumentDataKey.TIMESTAMP.name] = "${PDFReaderLogger.timeStamp()}"
        data[DataKey.ACTION.name] = "open_page"

        sendLog(data)
    }
}

@SuppressLint("CheckResult")
fun Logger.Companion.defineXMLViewContext(entity : Entity) {

    // The label is the entity's title, or "null" when the title is null or empty. For articles the
    // type is always "null".
    var title = "null"

    if (entity.title != null && entity.title!!.isNotEmpty()) {
        title = entity.title.toString()
    }

    var section = "null"
    if (!entity.section.isNullOrEmpty())
        section = "${entity.section}"

    // Uses the first page element, or "null" when the list is empty.
    val pageName = entity.page.firstOrNull() ?: "null"

    val data = HashMap<String, String>()

    data[DocumentDataKey.LABELS.name] = title
    data[DocumentDataKey.PAGE.name] = "$pageName"
    data[DocumentDataKey.TYPE.name] = "null"
    data[DocumentDataKey.SECTION.name] = section
    data[DocumentDataKey.TIMESTAMP.name] = "${PDFReaderLogger.timeStamp()}"
    data[DataKey.ACTION.name] = "open_article"

    sendLog(data)
}

/*
    LOG DATA SENDER
 */
@SuppressLint("CheckResult")
private fun sendLog(data: Map<String, String>) {

    // Records are silently dropped while the document UID is empty.
    val dlyDocId = PDFReaderLogger.dlyDocDataID
    if (dlyDocId.isNotEmpty()) {

        // Sending runs on the IO dispatcher in GlobalScope, so the caller is not blocked. The
        // record is copied into a new map that gains category "reader" and the UID, which is read
        // again when the coroutine runs rather than taken from dlyDocId.
        GlobalScope.launch(Dispatchers.IO) {

            Logger.sendData(HashMap<String, String>().apply {
                putAll(data)
                this[DataKey.CATEGORY.name] = "reader"
                this[DocumentDataKey.UID.name] = PDFReaderLogger.dlyDocDataID
            })

        }
    }
}
