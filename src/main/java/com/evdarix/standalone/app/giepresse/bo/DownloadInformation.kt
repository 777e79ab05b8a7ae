/*
 * Realm-persisted record of one issue download, keyed by document identifier, storing status as an
 * int ordinal and dates as epoch millis; the helper methods convert these to and from
 * DownloadStatus and Joda DateTime.
 */
package com.evdarix.standalone.app.giepresse.bo

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.joda.time.DateTime
import java.io.Serializable

open class DownloadInformation(
    @PrimaryKey var docIdentifier: String = "",
    var issueId: Int = -1,
    var issueTitle: String? = "",
    var ePresseUserIdentifier: String? = null,
    var fileSize: Long = 0,
    var progress: Int = 0,
    var issueDate: Long = 0,
    var localUri: String? = "",
    var status: Int = DownloadStatus.WAITING.ordinal,
    var downloadDate: Long = 0,
    var publicationId : Int = -1,
    var appVersionCode: Int = -1,
    var appVersionName: String? = null
) : RealmObject(), Serializable {

    /**
     * Saved by ordinal, so reordering or inserting constants changes the meaning of records
     * already stored.
     */
    enum class DownloadStatus {
        WAITING, PREPARING_DOWNLOAD, DOWNLOADED, EXTRACTED, ERROR, DOWNLOADING
    }

    /**
     * Indexes values() directly, so a stored status outside 0..5 (e.g. 6 or -1) throws instead of
     * mapping to a default.
     */
    fun getDownloadStatus() = DownloadStatus.values()[status]

    fun getIssueDateTime() = DateTime(issueDate)

    fun getDownloadDateTime() = DateTime(downloadDate)

    fun setStatus(status: DownloadStatus) {
        this.status = status.ordinal
    }

    fun setIssueDate(issueDate: DateTime) {
        this.issueDate = issueDate.millis
    }

    fun setDownloadDate(downloadDate: DateTime) {
        this.downloadDate = downloadDate.millis
    }

}
