/*
 * Builds, saves and looks up download records in Realm, and turns them into Bundles of display
 * strings. Lookups start from getUserDownloads, which keeps only records whose
 * ePresseUserIdentifier equals the current user's identifier from UserDatabase; callers then
 * narrow by issue, publication or status ordinal. A record is built by createDownloadInformation
 * and saved by addNewDownloadToDatabase, which fills in a missing user identifier in the same
 * transaction. Where UserDatabase is a default parameter, Koin supplies it.
 */
package com.evdarix.standalone.app.giepresse.service

import android.os.Bundle

import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory

import io.realm.Realm
import io.realm.RealmResults

import org.joda.time.format.DateTimeFormat
import org.koin.java.KoinJavaComponent

val log: Logger = LoggerFactory.getInstance("DownloadService+ext")

/**
 * Builds a record that is not yet saved from an issue and its parent publication; the app version
 * code and name are fixed literals.
 */
internal fun createDownloadInformation(
    issue: Publications.Issue,
    parentPublication: Publications.PublicationItem
): DownloadInformation {
    return DownloadInformation(
        docIdentifier = issue.docDownloadId(),
        issueId = issue.issueId,
        issueTitle = parentPublication.publicationTitle,
        fileSize = issue.expectedSize,
        publicationId = parentPublication.publicationId,
        appVersionCode = 135,
        appVersionName = "6.9.2",
    ).also {
        it.setIssueDate(issue.issueDateTime())
    }
}

internal fun addNewDownloadToDatabase(
    realm: Realm,
    downloadRequest: DownloadInformation,
    userDatabase: UserDatabase = KoinJavaComponent.get(UserDatabase::class.java)
) {
    // The identifier lookup runs inside the transaction, so the record is committed with it. If
    // the lookup throws, the record is still inserted, with no identifier.
    realm.executeTransaction { transactionRealm ->
        if (downloadRequest.ePresseUserIdentifier == null) {
            try {
                downloadRequest.ePresseUserIdentifier = userDatabase.getEpresseId()
            } catch (exception: Exception) {
                log.warn("Unable to retrieve the user ePresse identifier", exception)
            }
        }
        transactionRealm.insertOrUpdate(downloadRequest)
    }
}

/**
 * Reports every DOWNLOADING or DOWNLOADED record of the current user as failed, oldest
 * downloadDate first. The identifiers are first copied into a plain list, so the loop does not
 * iterate over live Realm results.
 */
internal fun DownloadService.cleanNonFinishedDowloads(realm: Realm, userDatabase: UserDatabase) {
    val docIdentifiers =
        getUserDownloads(realm, userDatabase.getEpresseId()).where()
            .equalTo("status", DownloadInformation.DownloadStatus.DOWNLOADING.ordinal)
            .or().equalTo("status", DownloadInformation.DownloadStatus.DOWNLOADED.ordinal).sort("downloadDate").findAll()
            .map { it.docIdentifier }.toList()

    if (log.isDebugEnabled) log.debug("We'll delete ${docIdentifiers.size} unfinished downloads")
    docIdentifiers.forEach { docIdentifier ->
        notifyDownloadError(
            docIdentifier,
            DownloadServiceConnection.DownloadException(
                "Download can't be resumed because app have been killed by the user or the system",
                DownloadServiceConnection.DownloadException.DownloadExceptionType.DOWNLOAD_FAILED
            )
        )
    }
}

@JvmOverloads
internal fun getDownload(
    realm: Realm,
    docDownloadId: String,
    userDatabase: UserDatabase = KoinJavaComponent.get(UserDatabase::class.java)
): DownloadInformation? {
    // Returns null when nothing matches; if several records match, only the first is returned.
    return getUserDownloads(realm, userDatabase.getEpresseId()).where().equalTo("docIdentifier", docDownloadId).findFirst()
}

@JvmName("getDownloadOf")
internal fun Realm.getDownload(docDownloadId: String): DownloadInformation? = getDownload(this, docDownloadId)

@JvmOverloads
internal fun getDownloadForIssueId(
    realm: Realm,
    issueId: Int,
    userDatabase: UserDatabase = KoinJavaComponent.get(UserDatabase::class.java)
): DownloadInformation? {
    return getUserDownloads(realm, userDatabase.getEpresseId()).where().equalTo("issueId", issueId).findFirst()
}

internal fun getDownloadsForPublicationId(
    realm: Realm,
    publicationId: Int,
    userDatabase: UserDatabase
): List<DownloadInformation> {
    // Only records in the EXTRACTED status are returned.
    return getUserDownloads(realm, userDatabase.getEpresseId()).where().equalTo("publicationId", publicationId).and()
        .equalTo("status", DownloadInformation.DownloadStatus.EXTRACTED.ordinal).findAll()
}

internal fun getMyPurchasesDownloadsExtractedForFilter(
    realm: Realm,
    userDatabase: UserDatabase
): RealmResults<DownloadInformation> {
    // Returns the records that are either EXTRACTED or ERROR, as live Realm results.
    return getUserDownloads(realm, userDatabase.getEpresseId()).where()
        .equalTo("status", DownloadInformation.DownloadStatus.EXTRACTED.ordinal)
        .or()
        .equalTo("status", DownloadInformation.DownloadStatus.ERROR.ordinal)
        .findAll()
}

fun getUserDownloads(realm: Realm, ePresseUserIdentifier: String?): RealmResults<DownloadInformation> {
    return realm.where(DownloadInformation::class.java).equalTo(
        "ePresseUserIdentifier", ePresseUserIdentifier
    ).findAll()
}

fun getUserDownloads(realm: Realm, userDatabase: UserDatabase): RealmResults<DownloadInformation> {
    return getUserDownloads(realm, userDatabase.getEpresseId())
}

/**
 * Opens and closes its own default Realm; the Bundle holds only strings, so it stays usable after
 * close.
 */
fun createBundleforAzME(docIdentifier: String): Bundle {
    val realm = Realm.getDefaultInstance()
    val downloadInformation = getDownload(realm, docIdentifier)
    val bundle = createBundleforAzME(null, null, downloadInformation)
    realm.close()
    return bundle
}

fun createBundleforAzME(downloadInformation: DownloadInformation?): Bundle {
    return createBundleforAzME(null, null, downloadInformation)
}

/**
 * Values from the issue and item win; the record only fills "title" and "issue" when they are
 * missing. With only a record, the Bundle gets its issueTitle and its issue date as yyyy-MM-dd,
 * and never an edition or category.
 */
fun createBundleforAzME(
    issue: Publications.Issue?,
    item: Publications.PublicationItem?,
    downloadInformation: DownloadInformation?
): Bundle {
    val bundle = Bundle()
    // If either argument is null, none of these keys are written.
    if (issue != null && item != null) {
        val publicationTitle = item.publicationTitle
        val publicationEdition = item.publicationEdition
        val issueCover = issue.displayDate
        val category = item.firstCategoryOrNull()
        bundle.putString("title", publicationTitle)
        // Blank editions and categories are left out rather than stored as empty strings.
        if (publicationEdition.isNotBlank()) {
            bundle.putString("edition", publicationEdition)
        }
        bundle.putString("issue", issueCover)
        if (!category.isNullOrBlank()) {
            bundle.putString("categorie", category)
        }
    }
    if (downloadInformation != null) {
        if (!bundle.containsKey("title")) {
            bundle.putString("title", downloadInformation.issueTitle)
        }
        val someDateTime = downloadInformation.getIssueDateTime()
        if (!bundle.containsKey("issue") && someDateTime != null) {
            bundle.putString(
                "issue", someDateTime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"))
            )
        }
    }
    return bundle
}
