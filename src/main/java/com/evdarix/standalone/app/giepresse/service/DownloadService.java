/*
 * Runs a bound Android service that downloads documents one at a time, driven by a live Realm
 * query over the current user's download records. A change listener on records in WAITING or
 * DOWNLOADED status calls handleDownloads, which starts the oldest WAITING record only while
 * midDownloading is empty. startDownload runs connectivity, data-saver, storage, mobile-size and
 * device-permission checks before handing a downloader to DocDownloaderContainer, whose callbacks
 * return through downloadProgressCompletion to update status, progress and notifications. Both
 * notifySuccess and notifyDownloadError free midDownloading and drop the downloadersMap entry, and
 * their status write makes the listener run again so the next record can start. Clients register
 * Messenger objects through ServiceHandler and receive error messages, and a user change rebuilds
 * the query after resetting stale or foreign records.
 */
package com.evdarix.standalone.app.giepresse.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvavia.documentdownloader.DlyDownloader;
import com.elvavia.documentdownloader.DocumentDownloader;
import com.elvavia.documentdownloader.DocumentDownloaderCompletion;
import com.elvavia.documentdownloader.DocumentInformationType;
import com.elvavia.documentdownloader.DownloaderError;
import com.elvavia.documentdownloader.DownloaderProgress;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.PreReaderActivity;
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener;
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation;
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation.DownloadStatus;
import com.evdarix.standalone.app.giepresse.db.AccessToken;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.ext.DateTime_extKt;
import com.evdarix.standalone.app.giepresse.fragment.SettingsFragment;
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException;
import com.evdarix.standalone.app.giepresse.ws.Hosts;
import com.evdarix.standalone.app.giepresse.ws.ElvaviaServices;
import com.evdarix.standalone.app.giepresse.ws.RegularElvaviaServices;
import com.evdarix.standalone.app.giepresse.ws.TokenProvider;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import fr.epresse.android.R;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.CANCELLED;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.DOCUMENT_CORRUPTED;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.DOWNLOAD_FAILED;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.DOWNLOAD_TOO_BIG_FOR_MOBILE_NETWORK;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.DRM_ERROR;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.EXTERNAL_STORAGE_NOT_AVAILABLE;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.NOT_ENOUGH_SPACE;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.NOT_WHITELISTED_IN_DATASAVER_MODE;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.SERVER_ERROR;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.UNABLE_TO_CREATE_TICKET;
import static com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.UNABLE_TO_GET_FILE_SIZE;

/**
 * Implements DownloaderProgression so each DocDownloaderContainer can hand its callbacks back here
 * tagged with a document id. All writes go through short-lived default Realm instances, except the
 * long-lived serviceRealmInstance opened in onCreate, which owns the listener.
 */
public class DownloadService extends Service implements DownloaderProgression {

  public static final Logger log = LoggerFactory.getInstance(DownloadService.class);

  // Max download size allowed on mobile network
  public static int MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_MEGABYTES = 100;
  /**
   * 100 * 1024 * 1024 = 104,857,600 bytes. Both fields are static and not final, and this one is
   * computed once at class initialisation, so a later change to the megabyte value does not update
   * it.
   */
  public static int MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_BYTES = MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_MEGABYTES * 1024 * 1024;

  // The maximum time the download service can keep downloads inactive before it resets them
  public static long MAX_INACTIVITY_TIME_FOR_A_PREPARING_DOWNLOAD_IN_MILLISECONDS = 15 * 60 * 1000;

  // The messenger of the service
  public Messenger serviceMessenger;

  // The client messengers
  public List<Messenger> clientMessengers;

  // The realm object to keep track of the downloads
  public Realm serviceRealmInstance;

  // The listener on downloads addition and deletion
  public RealmResults<DownloadInformation> downloadInformations;

  // The default preferences
  public SharedPreferences preferences;

  // The magazine being downloaded
  public volatile String midDownloading = "";

  /**
   * Filled lazily by getManager, which also creates the download channel. Some other methods fetch
   * their own manager through getSystemService instead.
   */
  public NotificationManager notificationManager;

  /**
   * Resolved from the Koin container when the service object is constructed, so these bindings
   * must already be registered by then.
   */
  public final EpresseConnectivityListener connectivityListener = KoinJavaComponent.get(EpresseConnectivityListener.class);

  public final UserDatabase userDatabase = KoinJavaComponent.get(UserDatabase.class);

  public final TokenProvider tokenProvider = KoinJavaComponent.get(TokenProvider.class);

  /**
   * Resolved by its concrete class rather than the field's type; used only for the device
   * permission check in startDownload.
   */
  public final ElvaviaServices elvaviaServices = KoinJavaComponent.get(RegularElvaviaServices.class);

  /**
   * Starts with no clients. Messengers are added and removed through ServiceHandler messages 0 and
   * 1, and sendMessageToClients drops any Messenger whose send fails.
   */
  public DownloadService() {
    clientMessengers = new ArrayList<Messenger>();
  }

  /**
   * Binds a downloader to the publication id it was created for. The library's completion callback
   * passes only the downloader, so this wrapper adds the id the service needs to find the Realm
   * record.
   */
  public static class DocDownloaderContainer implements DocumentDownloaderCompletion {

    public final String publicationId;

    public final DownloaderProgression listener;

    public final DlyDownloader downloader;

    public DocDownloaderContainer(String publicationId, DownloaderProgression listener, DlyDownloader downloader) {
      this.publicationId = publicationId;
      this.listener = listener;
      this.downloader = downloader;
    }

    @Override
    public void downloadProgressCompletion(DocumentDownloader downloader) {
      // Forwards with the stored id so the listener can look the record up by docIdentifier.
      listener.downloadProgressCompletion(publicationId, downloader);
    }

    /**
     * Registers itself as the completion before start, so the downloader's first callbacks already
     * reach this container.
     */
    public void startDownload() {
      downloader.setDownloadProgressCompletion(this);
      downloader.start();
    }
  }

  /**
   * Keyed by document id. startDownload adds an entry just before starting. Success, error and
   * deleteDownload remove it. Lookups are used to cancel a running downloader.
   */
  public final Map<String, DocDownloaderContainer> downloadersMap = new HashMap<>();

  /**
   * Deletes depth first: children go before their directory because File.delete fails on a
   * directory that is not empty. A null or missing path does nothing. The outcome is logged only
   * when debug logging is on.
   */
  public static void deleteRecursive(String fileOrDirectory) {
    if (fileOrDirectory != null) {
      File file = new File(fileOrDirectory);
      if (file.exists()) {
        if (file.isDirectory()) {
          // list() returns null on an I/O error, so a directory whose contents cannot be read
          // skips to the delete attempt.
          String[] children = file.list();
          if (children != null) {
            for (String child : children) {
              deleteRecursive(new File(fileOrDirectory, child).getAbsolutePath());
            }
          }
        }
        boolean isDeleted = file.delete();
        if (log.isDebugEnabled()) {
          String isStillAlive = "file still exists = " + file.exists();
          if (isDeleted) {
            log.debug("The file with path '" + file.getAbsolutePath() + "' has been deleted. " + isStillAlive);
          } else {
            log.warn("The file with path '" + file.getAbsolutePath() + "' has not been deleted. " + isStillAlive);
          }
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The no-argument Handler binds to the looper of the creating thread, and onCreate runs on the
    // main thread, so every client message is handled there one at a time.
    serviceMessenger = new Messenger(new ServiceHandler());
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    if (log.isDebugEnabled()) {
      log.debug("The DownloadService with hashcode " + hashCode() + " has been created");
    }
    // Kept open until onDestroy. The RealmResults and the change listener built on it stay valid
    // only while this instance is open.
    serviceRealmInstance = Realm.getDefaultInstance();
    // Runs before the listener is registered, so the first pass in setChangeListenerForCurrentUser
    // already sees the records as they are after this cleanup.
    DownloadService_extKt.cleanNonFinishedDowloads(this, serviceRealmInstance, userDatabase);
    setChangeListenerForCurrentUser();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Listeners are detached before the instance that owns them is closed.
    if (downloadInformations != null) {
      downloadInformations.removeAllChangeListeners();
    }
    serviceRealmInstance.close();
    if (log.isDebugEnabled()) {
      log.debug("The DownloadService #" + hashCode() + " destroyed");
    }
  }

  /**
   * Handles the connection of clients.
   *
   * @param intent The intent to deal with connection
   * @return The messenger corresponding to the intent
   */
  @Override
  public IBinder onBind(Intent intent) {
    // The client has to send a message to register in order to receive event notifications
    if (log.isDebugEnabled()) {
      log.debug("The intent '" + intent.getComponent() + "' is now bound to the service");
    }
    // Every client gets the same binder. To receive error messages, a client must then send
    // message 0 with replyTo set to its own Messenger.
    return serviceMessenger.getBinder();
  }

  /**
   * Called on each downloader state change. It opens its own default Realm for the lookup and
   * writes, and closes it at the end. It returns early when the current user has no record with
   * this id.
   */
  @Override
  public void downloadProgressCompletion(String docId, DocumentDownloader downloader) {

    Realm realm = Realm.getDefaultInstance();

    DownloadInformation download = DownloadService_extKt.getDownload(realm, docId, userDatabase);

    if (download == null) {
      if (log.isDebugEnabled()) {
        Log.v("DownloadService", "The download with docId '" + docId + "' is null");
      }
      return;
    }

    switch (downloader.getState()) {

      case IN_ERROR:

        DownloaderError error = downloader.getError();
        if (error != null) {
          // Maps the library's error codes onto DownloadExceptionType. For example, BAD_MD5
          // becomes DOCUMENT_CORRUPTED, and any code not listed becomes DOWNLOAD_FAILED.
          switch (error.downloaderErrorCode()) {
            case SERVER_CODE_ERROR:
              notifyDownloadError(docId, new DownloadException(error.getInfo(), error.getOriginalException(), SERVER_ERROR));
              break;
            case DRM_ERROR:
              notifyDownloadError(docId, new DownloadException(error.getInfo(), error.getOriginalException(), DRM_ERROR));
              break;
            case CANCELLED:
              notifyDownloadError(docId, new DownloadException(error.getInfo(), error.getOriginalException(), CANCELLED));
              break;
            case BAD_MD5:
              notifyDownloadError(docId, new DownloadException(error.getInfo(), error.getOriginalException(), DOCUMENT_CORRUPTED));
              break;

            default:
              // Any other error
              notifyDownloadError(docId, new DownloadException(error.getInfo(), error.getOriginalException(), DOWNLOAD_FAILED));
          }
        } else {
          // Without an error object, a generic DOWNLOAD_FAILED is reported, with a message naming
          // the document id.
          notifyDownloadError(docId, new DownloadException(
              "Unable to download document with id='" + docId + "'", DOWNLOAD_FAILED));
        }

        break;
      case IN_DOWNLOADING:

        // The size rule is checked again during the download because the active network can switch
        // from WiFi to mobile after startDownload passed it. Example: a file of 125,829,120 bytes
        // (120 MB) reaches or passes 104,857,600, so on a mobile network, with WiFi-only off and
        // big mobile downloads not allowed, it is cancelled.
        if (!preferences.getBoolean("isDeviceWiFiOnly", false) && download.getFileSize() >= MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_BYTES && !SettingsFragment.isBigDownloadAllowedOnMobileNetwork(preferences)) {
          if (getCurrentNetworkType() == ConnectivityManager.TYPE_MOBILE) {
            final DocDownloaderContainer runningContainer = downloadersMap.get(docId);
            if (runningContainer != null) {
              // Stops the transfer. The map entry itself is removed in notifyDownloadError.
              runningContainer.downloader.cancel();
            }
            notifyDownloadError(download.getDocIdentifier(), new DownloadException(
                "The user does not want to download file bigger than " + MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_MEGABYTES + "Mo on mobile network", DOWNLOAD_TOO_BIG_FOR_MOBILE_NETWORK));
            // Leaves the switch, so the progress write below is skipped for a cancelled download.
            break;
          }
        }

        DownloaderProgress progress = downloader.getProgress();

        // Writes only when the integer percentage changes, so repeated callbacks at the same value
        // cause no Realm write or notification update. The refreshed downloadDate also serves as
        // the activity time for the 15-minute staleness test in cleanOtherUserDownloadIfNeeded.
        if (progress != null && download.getProgress() != progress.progress()) {
          // Copied into a final local so the transaction lambda can capture it.
          final int progressValue = progress.progress();
          if (log.isDebugEnabled()) {
            Log.v("DownloadService", "The download with title '" + download.getIssueTitle() + "' is downloading (" + progressValue + ")");
          }
          realm.executeTransaction((openedRealm) -> {
            download.setStatus(DownloadStatus.DOWNLOADING);
            download.setProgress(progressValue);
            download.setDownloadDate(System.currentTimeMillis());
          });
          // Reloads the record in another Realm instance and refreshes the progress notification.
          notifyDownloadProgression(download.getDocIdentifier());
        }

        break;

      // DOWNLOADED is one of the listener query's statuses, so this write triggers a listener
      // pass. handleDownloads returns at once because midDownloading still holds this document.
      case CHECKING_VALIDITY:
        realm.executeTransaction((openedRealm) -> {
          download.setProgress(100);
          download.setStatus(DownloadStatus.DOWNLOADED);
          download.setDownloadDate(System.currentTimeMillis());
        });
        break;

      case HAS_BEEN_DOWNLOADED:

        // Final state: marks the record EXTRACTED and posts the completion notification.
        notifySuccess(docId);

        break;

    }

    realm.close();
  }

  /**
   * Clears midDownloading only when it still names this document, and marks the record EXTRACTED.
   * That status is outside the listener query, so the record leaves it and the resulting listener
   * pass can start the next WAITING download. It then logs analytics and posts a notification that
   * opens the reader.
   */
  public final void notifySuccess(String docId) {
    // Cleared before the status write, so the listener pass that the write triggers finds no
    // download in progress.
    if (midDownloading.equals(docId)) {
      midDownloading = "";
    }

    Realm realm = Realm.getDefaultInstance();
    realm.executeTransaction(currentRealm -> {

      DownloadInformation download = DownloadService_extKt.getDownload(currentRealm, docId, userDatabase);
      download.setStatus(DownloadStatus.EXTRACTED);
      download.setDownloadDate(System.currentTimeMillis());

    });
    realm.close();
    // Removed after the write, so the finished downloader can no longer be cancelled through the
    // map.
    downloadersMap.remove(docId);
    (EpresseApplication.getEpresseAnalyticsSender())
        .logEndJob(getApplicationContext(), EpresseApplication.AzMEJobName.telechargement.name());
    (EpresseApplication.getEpresseAnalyticsSender())
        .logEvent(getApplicationContext(),
            EpresseApplication.AzMEEventName.telechargement_termine.name(),
            DownloadService_extKt.createBundleforAzME(docId));

    // With the status now EXTRACTED, createNotification builds the tap-to-open variant. A null
    // exception is correct for success.
    createNotification(docId, null);
  }

  /**
   * Called from onCreate, from the userChanged start intent and from message 3. It detaches the
   * old listener, resets stale or foreign records, then watches the user's WAITING and DOWNLOADED
   * records sorted by ascending downloadDate, so the oldest waiting record starts first.
   */
  public void setChangeListenerForCurrentUser() {
    // Requesting the downloads corresponding to the current user
    final String epresseUserId = userDatabase.getEpresseId();
    // Only one listener stays active after a user switch, because the old results' listeners are
    // removed first.
    if (downloadInformations != null) {
      downloadInformations.removeAllChangeListeners();
    }

    // Runs before the new query, so records that the cleanup moves back to WAITING are picked up
    // by the immediate pass below.
    cleanOtherUserDownloadIfNeeded(serviceRealmInstance, epresseUserId);

    // Statuses are stored as enum ordinals, so reordering DownloadStatus constants would change
    // the meaning of records already stored.
    downloadInformations = DownloadService_extKt.getUserDownloads(serviceRealmInstance, epresseUserId)
        .where()
        .equalTo("status", DownloadStatus.WAITING.ordinal()).or()
        .equalTo("status", DownloadStatus.DOWNLOADED.ordinal()).sort("downloadDate").findAll();

    final RealmChangeListener<RealmResults<DownloadInformation>> listener = new RealmChangeListener<RealmResults<DownloadInformation>>() {

      @Override
      public void onChange(final RealmResults<DownloadInformation> downloadInformations) {
        if (log.isDebugEnabled()) {
          log.debug("DownloadService onChange has been called for user with MID{" + epresseUserId + "}. Current number of download is = " + downloadInformations.size() + ". Item being processed: issue='" + DownloadService.this.midDownloading + "'");
        }
        // An empty result means nothing can start, so handleDownloads is not called.
        if (downloadInformations.size() > 0) {
          if (log.isDebugEnabled()) {
            for (DownloadInformation downloadInformation : downloadInformations) {
              // Inside the anonymous listener, hashCode() is the listener's own, not the
              // service's.
              DownloadService.log.debug(hashCode() + " handle download{" + downloadInformation.getDocIdentifier() + "} status='" + downloadInformation.getDownloadStatus().name() + "'");
            }
          }
          DownloadService.this.handleDownloads(downloadInformations);
        }
      }
    };
    // Adding a listener needs a Realm opened on a looper thread. serviceRealmInstance was opened
    // on the main thread in onCreate.
    downloadInformations.addChangeListener(listener);
    // Process the current downloads right away
    listener.onChange(downloadInformations);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored. Android passes null when it restarts a sticky service. Any other
    // action falls through to the default handling.
    if (intent != null && intent.getAction() != null && "userChanged".equals(intent.getAction())) {
      if (log.isDebugEnabled()) {
        log.debug("Received a message to change user related queries in the DownloadService");
      }
      setChangeListenerForCurrentUser();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Candidates are records of any user that are PREPARING_DOWNLOAD or DOWNLOADING, or that match
   * midDownloading. Of these, a record is reset if it belongs to another user, or if it is in
   * progress with a downloadDate older than 15 minutes. Stale in-progress records go to ERROR and
   * the rest go to WAITING. Example: the current user's DOWNLOADING record last touched 20 minutes
   * ago becomes ERROR, and another user's record touched 2 minutes ago becomes WAITING.
   */
  public final void cleanOtherUserDownloadIfNeeded(final Realm serviceRealmInstance, final String epresseUserId) {

    final RealmResults<DownloadInformation> downloadsToClean
        = serviceRealmInstance.where(DownloadInformation.class).beginGroup()
        .equalTo("status", DownloadStatus.PREPARING_DOWNLOAD.ordinal()).or()
        .equalTo("status", DownloadStatus.DOWNLOADING.ordinal()).or()
        .equalTo("docIdentifier", midDownloading)
        .endGroup().findAll();

    if (downloadsToClean.size() > 0) {
      // 15 * 60 * 1000 = 900,000 ms. A record counts as stale when its downloadDate is earlier
      // than now minus 900,000. A download still receiving progress keeps refreshing its date, so
      // it stays fresh.
      final long minimumDateToConsiderItConsistent = System.currentTimeMillis() - MAX_INACTIVITY_TIME_FOR_A_PREPARING_DOWNLOAD_IN_MILLISECONDS;

      RealmQuery<DownloadInformation> invalidDownloadQuery;
      // With no current user id, every record that carries a user id counts as foreign.
      if (epresseUserId != null) {
        invalidDownloadQuery = downloadsToClean.where()
            .notEqualTo("ePresseUserIdentifier", epresseUserId);
      } else {
        invalidDownloadQuery = downloadsToClean.where()
            .isNotNull("ePresseUserIdentifier");
      }
      // Realm applies or() between the foreign-user condition and the bracketed group: foreign, OR
      // (in progress AND stale).
      final RealmResults<DownloadInformation> downloadsToRelaunch = invalidDownloadQuery
          .or().beginGroup()
          .beginGroup().equalTo("status", DownloadStatus.PREPARING_DOWNLOAD.ordinal()).or()
          .equalTo("status", DownloadStatus.DOWNLOADING.ordinal()).endGroup()
          .lessThan("downloadDate", minimumDateToConsiderItConsistent)
          .endGroup().findAll();

      final RealmResults<DownloadInformation> downloadsToPutInError = downloadsToClean.where()
          .beginGroup().equalTo("status", DownloadStatus.PREPARING_DOWNLOAD.ordinal()).or()
          .equalTo("status", DownloadStatus.DOWNLOADING.ordinal()).endGroup()
          .lessThan("downloadDate", minimumDateToConsiderItConsistent)
          .findAll();

      // Running downloaders are cancelled and the slot is freed before the status writes, so a
      // reset record cannot keep transferring while marked WAITING or ERROR.
      for (DownloadInformation downloadToReset : downloadsToRelaunch) {
        final DocDownloaderContainer downloader = downloadersMap.get(downloadToReset.getDocIdentifier());
        if (downloader != null) {
          downloader.downloader.cancel();
        }
        if (midDownloading.equals(downloadToReset.getDocIdentifier())) {
          midDownloading = "";
        }
      }

      // Applies all resets in one transaction. Progress goes back to 0 whatever the new status is.
      serviceRealmInstance.executeTransaction(realm -> {
        for (DownloadInformation downloadToReset : downloadsToRelaunch) {
          downloadToReset.setProgress(0);
          // Stale in-progress records are in both result sets, so contains() sends them to ERROR.
          // Foreign records that are not stale go back to WAITING.
          if (downloadsToPutInError.contains(downloadToReset)) {
            downloadToReset.setStatus(DownloadStatus.ERROR);
          } else {
            downloadToReset.setStatus(DownloadStatus.WAITING);
          }
        }
      });
    }

    // Runs on every call, even when there was nothing to reset.
    cleanPreEneideDownload();
  }

  /**
   * Deletes every record, for all users, whose issueId is -1 or whose docIdentifier is not the
   * decimal string of issueId. Example: issueId 42 with docIdentifier "42" is kept, while "abc-42"
   * is deleted along with its files, downloader and notification.
   */
  public void cleanPreEneideDownload() {
    final Realm r = Realm.getDefaultInstance();
    RealmResults<DownloadInformation> downloadsList = r
        .where(DownloadInformation.class).findAll();

    if (downloadsList.size() > 0) {
      // Ids are collected first and deleted afterwards, because deleteDownload looks each record
      // up again by id in its own Realm instance.
      List<String> downloadsToBeRemoved = new ArrayList<>();
      for (DownloadInformation download : downloadsList) {
        if (download.getIssueId() == -1 || ((!String.valueOf(download.getIssueId()).equals(download.getDocIdentifier())))) {
          // This is a pre Eneide version. We have to delete
          downloadsToBeRemoved.add(download.getDocIdentifier());
        }
      }

      if (downloadsToBeRemoved.size() > 0) {
        deleteDownloads(downloadsToBeRemoved);
      }
    }
    r.close();
  }

  /**
   * synchronized serialises the passes. Nothing starts while a download holds the slot. Otherwise
   * the first WAITING record claims the slot and starts. When startDownload fails synchronously,
   * notifyDownloadError frees the slot, so the loop goes on to the next WAITING record. When it
   * succeeds, the next WAITING record reaches the break.
   */
  public final synchronized void handleDownloads(RealmResults<DownloadInformation> downloads) {
    if (log.isDebugEnabled()) {
      log.debug("handleDownloads is executed");
    }

    if (!midDownloading.isEmpty()) {
      if (log.isDebugEnabled()) {
        log.debug(hashCode() + " current download: issue '" + midDownloading + "'");
      }
      return;
    }

    DownloadInformation currentDownload = null;
    for (DownloadInformation download : downloads) {
      // DOWNLOADED records belong to the query but are never started from here.
      if (download.getDownloadStatus() != DownloadStatus.WAITING) {
        continue;
      }

      if (midDownloading.isEmpty()) {
        currentDownload = download;
        if (log.isDebugEnabled()) {
          log.debug(hashCode() + " current download case(midDownloading == none) : issue '" + midDownloading + "' - Launching download of issue '" + currentDownload.getDocIdentifier() + "'");
        }
        // Set before startDownload, so a failure inside it can clear the slot again through
        // notifyDownloadError.
        midDownloading = download.getDocIdentifier();
        startDownload(currentDownload);
      } else {
        break;
      }
    }
    if (log.isDebugEnabled()) {
      log.debug(hashCode() + " current download case(endHandleDownload == null) : issue '" + midDownloading + "'");
    }
  }

  /**
   * Start downloading the given issue.
   *
   * @param issueToDownload the issue to download
   */
  public final void startDownload(final DownloadInformation issueToDownload) {

    if (log.isDebugEnabled()) {
      log.debug("We start the download process");
    }

    // Getting the uuid to search the download
    final String downloadUID = issueToDownload.getDocIdentifier();
    // Kept only for the error messages below.
    final String issueTitle = issueToDownload.getIssueTitle();

    (EpresseApplication.getEpresseAnalyticsSender())
        .logStartJob(getApplicationContext(),
            EpresseApplication.AzMEJobName.telechargement.name(),
            DownloadService_extKt.createBundleforAzME(issueToDownload));

    // Checked before any Realm write, so the record goes straight from WAITING to ERROR, with an
    // UnknownHostException attached as the cause.
    if (!connectivityListener.hasConnectivity()) {
      if (log.isErrorEnabled()) {
        log.error("Unable to start the download with title '" + issueTitle + "'");
      }
      notifyDownloadError(downloadUID, new DownloadException(
          "Unable to start the download with title '" + issueTitle + "'",
          new UnknownHostException(), UNABLE_TO_CREATE_TICKET));
      return;
    }

    // We starts by preparing the ticket
    serviceRealmInstance.executeTransaction(realm -> {
      // PREPARING_DOWNLOAD takes the record out of the listener query, and the fresh downloadDate
      // starts the 15-minute staleness window.
      DownloadInformation currentDownload = DownloadService_extKt.getDownload(serviceRealmInstance, downloadUID, userDatabase);
      currentDownload.setProgress(0);
      currentDownload.setDownloadDate(System.currentTimeMillis());
      currentDownload.setStatus(DownloadStatus.PREPARING_DOWNLOAD);
    });

    //Dismiss the previous error notification
    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same id as createNotification (the docIdentifier hash), so any earlier error
    // notification for this document disappears.
    notificationManager.cancel(downloadUID.hashCode());

    //Check data saver
    if (connectivityListener.getRestrictBackgroundStatus().isRestricted()) {
      // Reported when Android's background data restriction applies to the app. createNotification
      // then links to the matching system settings screen.
      notifyDownloadError(downloadUID, new DownloadException(
          "Data saver is enabled and ePresse is not whitelisted",
          NOT_WHITELISTED_IN_DATASAVER_MODE));
      return;
    }

    //We check the available space in the device
    final long downloadFileSize = issueToDownload.getFileSize();

    try {
      // Rejects an unknown size and too little free space before any network request.
      assertEnoughSpaceForDownload(downloadUID, downloadFileSize);
    } catch (DownloadException e) {
      notifyDownloadError(downloadUID, e);
      return;
    }

    // The same rule as the download-time check, applied before starting. On WiFi, or when
    // getCurrentNetworkType returns -1, the download goes ahead.
    if (!preferences.getBoolean("isDeviceWiFiOnly", false) && downloadFileSize >= MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_BYTES && !SettingsFragment.isBigDownloadAllowedOnMobileNetwork(preferences)) {
      if (getCurrentNetworkType() == ConnectivityManager.TYPE_MOBILE) {
        notifyDownloadError(downloadUID, new DownloadException(
            "The user does not want to download file bigger than " + MAX_DOWNLOAD_SIZE_ON_MOBILE_NETWORK_IN_MEGABYTES + "Mo on mobile network", DOWNLOAD_TOO_BIG_FOR_MOBILE_NETWORK));
        return;
      }
    }
    // The .nomedia markers keep Android's media scanner from indexing the downloaded files and the
    // cache.
    noMediaFileCreation();

    // we check if the user as reach the limit of download
    try {
      // A DownloadException from the permission check is reported unchanged, so its own type
      // selects the notification text.
      DownloadService_DRMKt.checkPermissionAndLockDeviceForDownload(elvaviaServices);
    } catch (DownloadException downloadException) {
      if (log.isDebugEnabled()) {
        log.debug("Device does not have right to download publication=" + downloadUID);
      }
      notifyDownloadError(downloadUID, downloadException);
      return;
    }
    if (log.isDebugEnabled()) {
      log.debug("Device seems to be able to download publication=" + downloadUID);
    }
    try {
      final AccessToken accessToken = tokenProvider.getAuthToken();
      // A missing token gives an empty session id, and the download is still attempted.
      String sessionId = accessToken != null ? accessToken.getToken() : "";

      // getLocalURL also stores the target path on the record, which deleteFilesOnDisk relies on
      // later. Its DownloadException, a MalformedURLException from either URL, or any failure
      // while building the downloader lands in the catch below.
      final DlyDownloader downloader = new DlyDownloader(issueToDownload.getDocIdentifier(), DocumentInformationType.PhenixIssue, sessionId, DlyDownloader.Mode.SYNCHRONIZED, new URL(Hosts.url("https://downloads.example/api/v1/app/APP_ID")), getLocalURL(downloadUID));

      final DocDownloaderContainer docDownloaderContainer = new DocDownloaderContainer(downloadUID, this, downloader);
      // Registered before start, so callbacks and any cancellation can find the downloader by id.
      downloadersMap.put(downloadUID, docDownloaderContainer);
      // The record becomes DOWNLOADING with a fresh date. From here on, progress arrives through
      // downloadProgressCompletion.
      serviceRealmInstance.executeTransaction(realm -> {
        DownloadInformation currentDownload = DownloadService_extKt.getDownload(realm, downloadUID, userDatabase);
        currentDownload.setProgress(0);
        currentDownload.setStatus(DownloadStatus.DOWNLOADING);
        currentDownload.setDownloadDate(System.currentTimeMillis());
      });
      docDownloaderContainer.startDownload();

    } catch (Exception exception) {
      // Any exception here is reported as a plain DOWNLOAD_FAILED, including one from the map or
      // the start call. The original exception is not attached.
      notifyDownloadError(downloadUID, new DownloadException(DOWNLOAD_FAILED));
    }

  }

  /**
   * Free space is block size times available blocks on the external files volume. Example:
   * 4,096-byte blocks × 25,000 free = 102,400,000 bytes, so a 125,829,120-byte file throws
   * NOT_ENOUGH_SPACE. A size of zero or less throws UNABLE_TO_GET_FILE_SIZE first. A size exactly
   * equal to the free space is also rejected.
   */
  public final void assertEnoughSpaceForDownload(final String downloadUID, final long fileSize) throws DownloadException {
    final File externalFileDir = getApplicationContext().getExternalFilesDir(null);
    if (externalFileDir == null) {
      throw new DownloadException("Unable to get access file system", EXTERNAL_STORAGE_NOT_AVAILABLE);
    }
    final StatFs stat = new StatFs(externalFileDir.getPath());

    final long availableSpaceOnDevice = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();

    if (fileSize <= 0) {
      throw new DownloadException("Unable to get download file size", UNABLE_TO_GET_FILE_SIZE);
    } else if (fileSize >= availableSpaceOnDevice) {
      throw new DownloadException("There is not enough space to download title with mid '" + downloadUID + "'", NOT_ENOUGH_SPACE);
    }
  }

  /**
   * Get a notification manager instance
   *
   * @return NotificationManager
   */
  public final NotificationManager getManager() {
    // Created once per service instance. On Android O and later, the low-importance download
    // channel without vibration is registered at the same time, and createNotification builds
    // against that channel id.
    if (notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        CharSequence name = getString(R.string.notification_channel_download_title);
        String description = getString(R.string.notification_channel_download_description);
        NotificationChannel mChannel = new NotificationChannel("epresse_channel", name, NotificationManager.IMPORTANCE_LOW);
        mChannel.enableVibration(false);
        mChannel.setDescription(description);
        notificationManager.createNotificationChannel(mChannel);
      }

    }
    return notificationManager;
  }

  /**
   * Builds the notification from the record's current status. The id is the docIdentifier hash, so
   * each document has one slot that is updated in place. The title is the issue title plus the
   * formatted issue date when there is one. The notification is posted only while a user is logged
   * in.
   */
  public final void createNotification(final String downloadUID, final DownloadException downloadException) {
    NotificationManager notificationManager = getManager();
    NotificationCompat.Builder notificationBuilder;

    Realm realm = Realm.getDefaultInstance();
    final DownloadInformation currentDownload = DownloadService_extKt.getDownload(realm, downloadUID, userDatabase);
    // Nothing is posted when the current user has no record with this id.
    if (currentDownload == null) {
      if (log.isInfoEnabled()) {
        Log.v("DownloadService", "NOTIFICATION - download object is null");
      }
      return;
    }

    // String hashes can collide, so two documents could share one notification slot.
    int notificationId = currentDownload.getDocIdentifier().hashCode();
    if (log.isInfoEnabled()) {
      Log.v("DownloadService", "NOTIFICATION - Setting channel for notification with id :'" + notificationId);
    }
    notificationBuilder = new NotificationCompat.Builder(this, "epresse_channel");
    StringBuilder contentTitleBuilder = new StringBuilder(currentDownload.getIssueTitle());
    if (currentDownload.getIssueDateTime() != null) {
      contentTitleBuilder.append(" - ");
      contentTitleBuilder.append(DateTime_extKt.formatForDisplay(currentDownload.getIssueDateTime()));
    }

    notificationBuilder.setContentTitle(contentTitleBuilder.toString());
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code. FLAG_IMMUTABLE is added from Android M on.
    int flagSet = PendingIntent.FLAG_UPDATE_CURRENT;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flagSet |= PendingIntent.FLAG_IMMUTABLE;
    }
    // Finished download: tapping opens the reader for this document and dismisses the
    // notification.
    if (currentDownload.getDownloadStatus() == DownloadStatus.EXTRACTED) {
      notificationBuilder.setAutoCancel(true);
      Intent openIntent = PreReaderActivity.getOpenIntent(getApplicationContext(), currentDownload.getDocIdentifier());

      PendingIntent pendingIntent = PendingIntent.getActivity(this, downloadUID.hashCode(), openIntent, flagSet);
      notificationBuilder.setContentIntent(pendingIntent);
    } else if (currentDownload.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
      // While the document is being verified, the notification cannot be dismissed
      notificationBuilder.setAutoCancel(false);
      notificationBuilder.setOngoing(true);
      // With the last argument true the bar is indeterminate, so the 0 is ignored while
      // verification runs.
      notificationBuilder.setProgress(100, 0, true);
      notificationBuilder.setContentText(getString(R.string.title_verification_in_progress));

    } else if (currentDownload.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
      if (log.isInfoEnabled()) {
        Log.v("DownloadService", "NOTIFICATION - creating download progression for notification with id='" + notificationId + "' and progress=" + currentDownload.getProgress());
      }
      notificationBuilder.setAutoCancel(false);
      notificationBuilder.setOngoing(true);
      // Keeps the frequent progress updates for the same id from alerting the user again.
      notificationBuilder.setOnlyAlertOnce(true);
      // A determinate bar from 0 to 100 taken from the record's progress.
      notificationBuilder.setProgress(100, currentDownload.getProgress(), false);
      notificationBuilder.setContentText(getString(R.string.title_download_in_progress));
    } else if (currentDownload.getDownloadStatus() == DownloadStatus.ERROR) {
      notificationBuilder.setAutoCancel(true);
      notificationBuilder.setContentText(getString(R.string.download_failed_error));
      Uri uri = Uri.parse("epresse://issue/" + currentDownload.getIssueId());
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), downloadUID.hashCode(), intent, flagSet);
      notificationBuilder.setContentIntent(pendingIntent);
      // all error info displayed on the notification
      if (downloadException == null) {
        notificationBuilder.setContentText(getString(R.string.download_failed_error));
      } else {
        // Several types share a text. For example, UNABLE_TO_GET_FILE_SIZE, SERVER_ERROR and
        // UNABLE_TO_CREATE_TICKET all show the ticket creation error. BigTextStyle is added where
        // the message can be longer than one line.
        switch (downloadException.getType()) {
          case AVAILAIBLE_SPACE_VERIFICATION_FAILED:
          case NOT_ENOUGH_SPACE:
            if (log.isDebugEnabled()) {
              log.error("Not enough space to download this title. Needed = " + currentDownload.getFileSize() + " bytes.");
            }
            notificationBuilder.setContentText(getString(R.string.not_enough_space_to_download));
            notificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(getString(R.string.not_enough_space_to_download)));
            break;
          case UNABLE_TO_EXTRACT_ARCHIVE:
            notificationBuilder.setContentText(getString(R.string.extraction_failed_error_notification));
            notificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(getString(R.string.extraction_failed_error_notification)));
            break;
          case MAX_LOCK_ERROR:
            // The format argument comes from the app configuration, and an empty string is used
            // when any link in that chain is null.
            notificationBuilder.setContentText(getString(R.string.max_device_error, (EpresseApplication.getConfiguration() != null && EpresseApplication.getConfiguration().lockDeviceConfig != null && EpresseApplication.getConfiguration().lockDeviceConfig.maxDeviceError != null) ? EpresseApplication.getConfiguration().lockDeviceConfig.maxDeviceError : ""));
            break;
          case DRM_ERROR:
            notificationBuilder.setContentText(getString(R.string.document_drm_error));
            break;
          case DEVICE_NOT_AUTHORIZED:
            notificationBuilder.setContentText(getString(R.string.device_not_authorized_to_download_error));
            break;
          case EXTERNAL_STORAGE_NOT_AVAILABLE:
            notificationBuilder.setContentText(getString(R.string.external_storage_not_available));
            notificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(getString(R.string.external_storage_not_available)));
            break;
          case COMPLETE_ARCHIVE_DOES_NOT_EXIST:
          case DOWNLOAD_FAILED:
            notificationBuilder.setContentText(getString(R.string.download_failed_error));
            break;
          case UNABLE_TO_GET_FILE_SIZE:
          case SERVER_ERROR:
          case UNABLE_TO_CREATE_TICKET:
            notificationBuilder.setContentText(getString(R.string.ticket_creation_error));
            notificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(getString(R.string.ticket_creation_error)));
            break;
          case DOWNLOAD_TOO_BIG_FOR_MOBILE_NETWORK:
            notificationBuilder.setContentText(getString(R.string.error_big_download_on_mobile_network));
            notificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(getString(R.string.error_big_download_on_mobile_network)));
            break;
          case DOCUMENT_CORRUPTED:
            notificationBuilder.setContentText(getString(R.string.document_corrupted_error));
            break;
          case CANCELLED:
            notificationBuilder.setContentText(getString(R.string.download_cancelled_error));
            break;
          case NOT_WHITELISTED_IN_DATASAVER_MODE:
            notificationBuilder.setContentText(getString(R.string.error_background_download_restricted_by_datasaver));
            notificationBuilder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(getString(R.string.error_background_download_restricted_by_datasaver)));

            // From Android N on, tapping opens the system screen for background data restrictions
            // for this package, replacing the issue link set above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
              Intent startSettingsActivity = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                  Uri.parse("package:fr.epresse.android"));
              pendingIntent = PendingIntent.getActivity(getApplicationContext(), downloadUID.hashCode(), startSettingsActivity, flagSet);
              notificationBuilder.setContentIntent(pendingIntent);
            }

            break;
          default:
            notificationBuilder.setContentText(getString(R.string.download_failed_error));
        }
      }
    }
    notificationBuilder.setSmallIcon(R.drawable.ic_notification);
    // For a logged-out user the notification is built but never posted.
    if (userDatabase.isUserLoggedIn()) {
      notificationManager.notify(notificationId, notificationBuilder.build());
    }
    realm.close();
  }

  /**
   * Clamps a stored progress of 100 or more to exactly 100, then refreshes the notification only
   * for DOWNLOADED, EXTRACTED or DOWNLOADING records.
   */
  public final void notifyDownloadProgression(String downloadUUID) {
    Realm realm = Realm.getDefaultInstance();
    DownloadInformation currentDownload = DownloadService_extKt.getDownload(realm, downloadUUID, userDatabase);

    if (currentDownload != null) {
      if (currentDownload.getProgress() >= 100) {
        realm.executeTransaction(transactionRealm -> currentDownload.setProgress(100));
      }

      if (currentDownload.getDownloadStatus() == DownloadStatus.DOWNLOADED
          || currentDownload.getDownloadStatus() == DownloadStatus.EXTRACTED
          || currentDownload.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
        createNotification(currentDownload.getDocIdentifier(), null);
      }

    }
    realm.close();
  }

  /**
   * Reports the exception to the app-wide handler and analytics. It then frees the slot, drops the
   * downloader, marks the record ERROR, posts the error notification, and sends message 6 to
   * clients with the id and the exception. ERROR is outside the listener query, so the resulting
   * listener pass can start the next WAITING record.
   */
  public void notifyDownloadError(String downloadUID, DownloadException downloadException) {
    ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, downloadException);

    (EpresseApplication.getEpresseAnalyticsSender())
        .logEvent(getApplicationContext(),
            EpresseApplication.AzMEErrorEventName.erreur_pendant_telechargement.name(),
            DownloadService_extKt.createBundleforAzME(downloadUID));
    (EpresseApplication.getEpresseAnalyticsSender())
        .logEndJob(getApplicationContext(), EpresseApplication.AzMEJobName.telechargement.name());

    Realm realm = Realm.getDefaultInstance();
    DownloadInformation download = DownloadService_extKt.getDownload(realm, downloadUID, userDatabase);

    if (midDownloading.equals(downloadUID)) {
      midDownloading = "";
    }

    downloadersMap.remove(downloadUID);
    // downloadDate is refreshed here as well, so the record's date shows when it failed.
    realm.executeTransaction(currentRealm -> {
      download.setStatus(DownloadStatus.ERROR);
      download.setDownloadDate(System.currentTimeMillis());
    });

    createNotification(downloadUID, downloadException);

    // Message sent to the clients for a download error
    Message msg = Message.obtain(null, 6);
    Bundle data = new Bundle();
    data.putString("downloadUID", downloadUID);
    // Stored as Serializable, so clients read it back with getSerializable under the same key.
    data.putSerializable("downloadException", downloadException);

    // Closed before sending, because the bundle holds only the id and the exception, not Realm
    // objects.
    realm.close();

    msg.setData(data);
    sendMessageToClients(msg);

    if (log.isWarnEnabled()) {
      if (downloadException != null) {
        log.warn("An error occured during the download or the extraction : " + downloadException.getMessage(), downloadException.getCause());
      } else {
        log.warn("An error occured during the download or the extraction : exception='null'");
      }
    }
  }

  /**
   * Sends the same message to every registered client. A client whose send throws is dropped from
   * the list. With no clients, an error is logged and nothing is sent.
   */
  public final void sendMessageToClients(Message msg) {
    if (clientMessengers.size() < 1) {
      if (log.isErrorEnabled()) {
        log.error("We are not connected with a client messenger!");
      }
    }
    Iterator<Messenger> it = clientMessengers.iterator();
    while (it.hasNext()) {
      Messenger messenger = it.next();
      try {
        messenger.send(msg);
      } catch (Exception exception) {
        if (log.isErrorEnabled()) {
          log.error("Unable to send the message to the client messenger!", exception);
        }
        // Removes through the iterator, because removing from the list directly during iteration
        // would throw ConcurrentModificationException.
        it.remove();
      }
    }
  }

  public final URL getLocalURL(final String issueMID) throws DownloadException, MalformedURLException {
    File externalFileDir = getApplicationContext().getExternalFilesDir(null);
    if (externalFileDir == null) {
      throw new DownloadException("Unable to save file", EXTERNAL_STORAGE_NOT_AVAILABLE);
    }

    Realm realm = Realm.getDefaultInstance();
    final String filePath = externalFileDir + "/" + issueMID + ".dly";
    realm.executeTransaction(r -> {
      DownloadInformation currentDownload = DownloadService_extKt.getDownload(r, issueMID, userDatabase);
      currentDownload.setLocalUri(filePath);
    });
    realm.close();
    return new URL("file://" + filePath);
  }

  /**
   * The parameter holds a document id: it is matched against midDownloading and used as the lookup
   * key. It cancels any running downloader, frees the slot, and then removes the files, the record
   * and the notification.
   */
  public final void deleteDownload(final String title) {
    final DocDownloaderContainer runningContainer = downloadersMap.remove(title);
    if (runningContainer != null) {
      runningContainer.downloader.cancel();
    }
    if (midDownloading.equals(title)) {
      midDownloading = "";
    }
    final Realm agRealm = Realm.getDefaultInstance();
    final DownloadInformation download = DownloadService_extKt.getDownload(agRealm, title, userDatabase);
    if (download != null) {
      // Files are deleted before the record, because the path is read from the record.
      deleteFilesOnDisk(download.getLocalUri());
      agRealm.executeTransaction(realm -> download.deleteFromRealm());
      NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(title.hashCode());
    }
    agRealm.close();
    if (log.isDebugEnabled()) {
      log.debug("Deletion of issue with MID = '" + title + "' has been done");
    }
  }

  /**
   * A null or empty list is ignored. Each id is deleted on its own through deleteDownload.
   */
  public void deleteDownloads(List<String> mids) {
    if (mids != null) {
      if (mids.size() > 0) {
        for (String mid : mids) {
          deleteDownload(mid);
        }
        if (log.isDebugEnabled()) {
          log.debug("Deletion of the MID list containing '" + mids.size() + "' items has been done");
        }
      }
    }
  }

  /**
   * Deletes the stored path and a sibling path in which every ".complete" becomes ".release".
   * Example: "…/42.complete" also removes "…/42.release". A path without ".complete" maps to
   * itself, so the second call finds nothing left. A null path does nothing.
   */
  public static void deleteFilesOnDisk(final String localUri) {
    if (localUri != null) {
      if (log.isDebugEnabled()) {
        log.debug("Deleting the issue with local uri = '" + localUri + "'");
      }
      deleteRecursive(localUri);

      // replaceAll takes a regular expression, so the dot is escaped to match only a literal dot.
      String releaseFilePath = localUri.replaceAll("\\.complete", ".release");
      deleteRecursive(releaseFilePath);
    }
  }

  /**
   * Deletes the old files, then sets WAITING with a fresh date so the record sorts as the newest
   * waiting item. If the record belongs to the current user, the listener picks it up. The Realm
   * passed in must be the one the record is managed by on the calling thread.
   */
  public static void retryDownload(final Realm agRealm, final DownloadInformation downloadToRelaunch) {
    deleteFilesOnDisk(downloadToRelaunch.getLocalUri());
    agRealm.executeTransaction(realm -> {
      downloadToRelaunch.setStatus(DownloadStatus.WAITING);
      downloadToRelaunch.setDownloadDate(System.currentTimeMillis());
    });
  }

  /**
   * Creates empty .nomedia files in the external files and cache directories when they are
   * missing. An IOException is swallowed, so a failure never stops the download.
   */
  public final void noMediaFileCreation() {
    File filesDir = new File(getExternalFilesDir(null) + "/", ".nomedia");
    File cacheDir = new File(getExternalCacheDir() + "/", ".nomedia");
    if (!filesDir.exists()) {
      try {
        filesDir.createNewFile();
      } catch (IOException e) {
      }
    }
    if (!cacheDir.exists()) {
      try {
        cacheDir.createNewFile();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Returns TYPE_WIFI or TYPE_MOBILE for a connected network, and -1 for no connection or any
   * other type. Other types therefore never trigger the mobile size rule.
   */
  public final int getCurrentNetworkType() {
    int networkType = -1;

    ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    if (networkInfo != null
        && networkInfo.isConnected()) {
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        networkType = ConnectivityManager.TYPE_WIFI;
      } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        networkType = ConnectivityManager.TYPE_MOBILE;
      }
    }

    return networkType;
  }

  /**
   * Handles message codes 0 (register), 1 (unregister), 3 (user change) and 7 (delete downloads)
   * on the main looper. Other codes go to the default handler. A Realm instance is held open for
   * the length of each message.
   */
  public final class ServiceHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      final Realm realmInstance = Realm.getDefaultInstance();
      switch (msg.what) {
        // Client registration
        case 0: {
          // replyTo carries the client's own Messenger. Registering the same one twice adds it
          // twice, and each unregister removes only one copy.
          DownloadService.this.clientMessengers.add(msg.replyTo);
          if (log.isDebugEnabled()) {
            log.debug("The DownloadService receive a client messenger registration. Currently we have " + DownloadService.this.clientMessengers.size() + " clients");
          }
          break;
        }
        // Client unregistration
        case 1: {
          DownloadService.this.clientMessengers.remove(msg.replyTo);
          if (log.isDebugEnabled()) {
            log.debug("The DownloadService receive a client messenger unregistration. Currently we have " + DownloadService.this.clientMessengers.size() + " clients");
          }
          break;
        }
        // User change
        case 3: {
          if (log.isDebugEnabled()) {
            log.debug("Received a message to change user related queries in the DownloadService");
          }
          setChangeListenerForCurrentUser();
          break;
        }
        // Downloads removal
        case 7: {

          // Expects a serializable List<String> under "downloadToBeRemoved". The cast is
          // unchecked. A missing entry gives null, which deleteDownloads ignores.
          final List<String> downloadsToBeRemoved = (List<String>) msg.getData().getSerializable("downloadToBeRemoved");
          deleteDownloads(downloadsToBeRemoved);
          break;
        }

        default:
          // The base Handler implementation does nothing with unknown codes.
          super.handleMessage(msg);
      }
      realmInstance.close();
    }
  }
}
