/*
 * Turns Realm change notifications on a DownloadInformation object into one callback per download
 * status. Subclasses override only the callbacks they need. Every default callback just writes a
 * debug log line. An optional download ID is kept so that callers can tell which document an
 * observer watches.
 */
package com.evdarix.standalone.app.giepresse.app;

import com.evdarix.standalone.app.giepresse.bo.DownloadInformation;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import io.realm.RealmChangeListener;

public abstract class DownloadObserver
    implements RealmChangeListener<DownloadInformation>
{
  public final Logger log = LoggerFactory.getInstance("DownloadObserver");

  /**
   * Final and set only by the constructors; the no-argument constructor leaves it null.
   */
  public final String documentDownloadId;

  public DownloadObserver(String downloadId)
  {
    this.documentDownloadId = downloadId;
  }

  /**
   * Builds an observer bound to no particular document.
   */
  public DownloadObserver()
  {
    this(null);
  }

  @Override
  public void onChange(DownloadInformation downloadInformation)
  {
    // Each change is dispatched on its status alone, so an unchanged status still calls the same
    // callback again, for example on each progress step.
    switch (downloadInformation.getDownloadStatus())
    {
    case WAITING:
      onWait(downloadInformation);
      break;
    case DOWNLOADING:
    // A download being prepared and one in progress both go to the progress callback.
    case PREPARING_DOWNLOAD:
      onDownloadUpdate(downloadInformation);
      break;
    case DOWNLOADED:
      onDownloadDone(downloadInformation);
      break;
    case EXTRACTED:
      onExtractionDone(downloadInformation);
      break;
    case ERROR:
      onError(downloadInformation);
      break;
    // Statuses not listed above are ignored and cause no callback.
    default:
      break;
    }
  }

  /**
   * Logs the document identifier and current progress when debug logging is on; subclasses
   * override it to show progress.
   */
  public void onDownloadUpdate(DownloadInformation downloadInformation)
  {
    if (log.isDebugEnabled())
    {
      log.debug("onDownloadUpdate called with a download with id " + downloadInformation.getDocIdentifier() + " and progress=" + downloadInformation.getProgress());
    }
  }

  public void onDownloadDone(DownloadInformation downloadInformation)
  {
    if (log.isDebugEnabled())
    {
      log.debug("onDownloadDone called with a download with id " + downloadInformation.getDocIdentifier());
    }
  }

  public void onExtractionDone(DownloadInformation downloadInformation)
  {
    if (log.isDebugEnabled())
    {
      log.debug("onExtractionDone called with a download with id " + downloadInformation.getDocIdentifier());
    }
  }

  public void onError(DownloadInformation downloadInformation)
  {
    if (log.isDebugEnabled())
    {
      log.debug("onError called with a download with id " + downloadInformation.getDocIdentifier());
    }
  }

  public void onWait(DownloadInformation downloadInformation)
  {
    if (log.isDebugEnabled())
    {
      log.debug("onWait called with a download with id " + downloadInformation.getDocIdentifier());
    }
  }

  /**
   * The download ID of the observed document, which may be {@code null}.
   *
   * @return the document download ID
   */
  public String getDocumentDownloadId()
  {
    return documentDownloadId;
  }
}
