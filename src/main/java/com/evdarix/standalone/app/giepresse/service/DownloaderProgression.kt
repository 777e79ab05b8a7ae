/*
 * Callback that receives a nullable document identifier and downloader when download progress
 * completes.
 */
package com.evdarix.standalone.app.giepresse.service

import com.elvavia.documentdownloader.DocumentDownloader

interface DownloaderProgression {
  fun downloadProgressCompletion(docIdentifier: String?, downloader: DocumentDownloader?)
}
