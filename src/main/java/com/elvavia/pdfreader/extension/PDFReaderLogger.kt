/*
 * Holds enum tags and shared state in a companion object: defineDlyWith overwrites the one
 * process-wide dlyDocDataID. timeStamp divides the millisecond clock by 1000 and so returns whole
 * seconds; for example, 1,700,000,000,123 ms gives 1,700,000,000.
 */
package com.elvavia.pdfreader.extension

import java.sql.Timestamp
import java.util.Date

class PDFReaderLogger {

    enum class XmlReader {
        RXE
    }

    enum class XmlEntity {
        ARTICLE
    }

    enum class FileType {
        PDF,
        DLY
    }

    companion object {
        var dlyDocDataID = ""

        fun defineDlyWith(uid: String) {
            dlyDocDataID = uid
        }

        fun timeStamp(): Long {
            val today = Date()
            val now = java.sql.Timestamp(today.time / 1000)
            return now.time
        }
    }
}
