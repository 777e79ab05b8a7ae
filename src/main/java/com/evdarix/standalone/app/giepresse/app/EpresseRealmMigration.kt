/*
 * Upgrades the stored Realm schema for download records step by step, starting from the version
 * the database holds. Each step runs only while the local counter is below its number, then raises
 * it. A database at version 0 goes through all three steps in order, while one at version 2 runs
 * only the last. The third step also empties the app's external files folder and deletes every
 * download record. It does this through a recursive delete that logs each file's result when debug
 * logging is on.
 */
package com.evdarix.standalone.app.giepresse.app

import android.content.Context
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.talvovel.droid4me.log.Logger
import com.talvovel.droid4me.log.LoggerFactory
import io.realm.DynamicRealm
import io.realm.RealmMigration
import java.io.File

class EpresseRealmMigration(private val applicationContext: Context) : RealmMigration {

  companion object {

  }

  private val log: Logger = LoggerFactory.getInstance(EpresseRealmMigration::class.java)

  override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    // A local counter lets the steps chain: with oldVersion 1, step two runs, the counter becomes
    // 2, and step three runs too.
    var migrationVersion = oldVersion
    val schema = realm.schema

    // Rename DownloadInformation.issueIdentifier field into DownloadInformation.docIdentifier and drop the obsolete fields
    if (migrationVersion < 1) {
      schema.get(DownloadInformation::class.java.simpleName)
              ?.renameField("issueIdentifier", "docIdentifier")?.setRequired("docIdentifier", true)
              ?.removeField("type")?.removeField("remoteUri")?.removeField("downloadIdentifier")
              ?.removeField("evdaRixUserIdentifier")
              // We are now creating the new DownloadInformation.ePresseUserIdentifier
              ?.addField("ePresseUserIdentifier", String::class.java)
      migrationVersion++
    }

    // Create the new DownloadInformation.issueId
    if (migrationVersion < 2) {
      schema.get(DownloadInformation::class.java.simpleName)
              ?.addField("issueId", Int::class.java)
              ?.transform { obj -> obj.setInt("issueId", -1) }
      migrationVersion++
    }

    // Wipe the downloaded files and records, then create the new DownloadInformation.appVersionCode, appVersionName and publicationId
    if (migrationVersion < 3) {
      // With no external files directory the path is null, deleteRecursive returns at once, and
      // only the records are removed.
      deleteRecursive(applicationContext.getExternalFilesDir(null)?.path)
      realm.delete(DownloadInformation::class.java.simpleName)

      schema.get(DownloadInformation::class.java.simpleName)
              ?.addField("appVersionCode", Int::class.java)
              ?.addField("appVersionName", String::class.java)
              ?.addField("publicationId", Int::class.java)

    }
  }

  fun deleteRecursive(path: String?) {
    if (path == null) {
      return
    }
    val fileOrDirectory = File(path)
    if (!fileOrDirectory.exists()) {
      return
    }
    if (fileOrDirectory.isDirectory) {
      // Children are removed first because File.delete fails on a non-empty directory. A null
      // listing is treated as having no children.
      for (child in fileOrDirectory.list() ?: emptyArray()) {
        deleteRecursive(File(path, child).absolutePath)
      }
    }
    val deleted = fileOrDirectory.delete()
    if (log.isDebugEnabled) {
      val doesStillExist = "file still exists = " + fileOrDirectory.exists()
      if (deleted) {
        log.debug("The file with path '" + fileOrDirectory.absolutePath + "' has been deleted. " + doesStillExist)
      } else {
        log.warn("The file with path '" + fileOrDirectory.absolutePath + "' has not been deleted. " + doesStillExist)
      }
    }
  }

}
