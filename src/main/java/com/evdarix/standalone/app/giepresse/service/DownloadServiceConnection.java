/*
 * Client side of a Messenger link to DownloadService. bindService starts the binding;
 * onServiceConnected keeps the service's Messenger and sends a what-0 message with clientMessenger
 * as replyTo, so the service has a Messenger to reply to. Later requests such as removeDownloads
 * go through sendMessageToService, which throws DownloadException until that callback has run.
 * Replies arrive on ClientHandler, and what-6 bundles are passed to this Observable's observers.
 */
package com.evdarix.standalone.app.giepresse.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;

public class DownloadServiceConnection extends Observable implements ServiceConnection
{

  public static final Logger log = LoggerFactory.getInstance(DownloadServiceConnection.class);

  /**
   * The {@link Messenger} used to send a {@link Message} to the {@link Service}.
   */
  public Messenger serviceMessenger;

  /**
   * The no-argument Handler constructor uses the current thread's Looper, so this object must be
   * built on a thread that has one, such as the main thread.
   */
  public Messenger clientMessenger = new Messenger(new ClientHandler());

  public final class ClientHandler extends Handler
  {

    @Override
    public void handleMessage(Message msg)
    {
      Bundle data = msg.getData();

      // Only what 6 is forwarded to observers; any other code falls through to the default Handler
      // behaviour.
      switch (msg.what)
      {
        // Progress update sent by the service
        case 6:
          setChanged();
          notifyObservers(data);
          break;
        default:
          super.handleMessage(msg);
      }
    }

  }

  /**
   * Always reports a change, whatever setChanged or clearChanged did before.
   */
  @Override
  public boolean hasChanged()
  {
    return true;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    if (log.isDebugEnabled())
    {
      log.debug("The component '" + className + "' is now connected to the DownloadService");
    }
    serviceMessenger = new Messenger(service);

    // We use the message ID for giving the client messenger
    final Message message = Message.obtain(null, 0);
    message.replyTo = clientMessenger;
    try
    {
      // A failure here is only logged, so the service may never get a reply channel while
      // serviceMessenger is still set.
      sendMessageToService(message);
    }
    catch (DownloadException e)
    {
      if (log.isErrorEnabled())
      {
        log.error("Unable to send our client messenger for open an IPC communication!", e);
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className)
  {
  }

  public void bindService(Context context)
  {
    // BIND_AUTO_CREATE starts the service if needed; the connection callback comes later, so
    // serviceMessenger stays null until then.
    context.bindService(new Intent(context, DownloadService.class), this, Context.BIND_AUTO_CREATE);
  }

  public void removeDownloads(List<String> mids) throws DownloadException
  {
    final Message message = Message.obtain(null, 7);
    final Bundle bundle = new Bundle();
    // The cast needs a List implementation that is Serializable, such as ArrayList; any other list
    // throws ClassCastException here.
    bundle.putSerializable("downloadToBeRemoved", (Serializable) mids);
    message.setData(bundle);
    sendMessageToService(message);
  }

  public final void sendMessageToService(Message message) throws DownloadException
  {
    // A null messenger means onServiceConnected has not run yet.
    if (serviceMessenger == null)
    {
      throw new DownloadException("We are not binded to the DownloadService!");
    }
    try
    {
      serviceMessenger.send(message);
    }
    catch (RemoteException exception)
    {
      // Wrapped without a type, so getType returns null for this case.
      throw new DownloadException("Unable to send the message to the DownloadService!", exception);
    }
  }

  /**
   * type is null whenever one of the constructors without a type argument was used, so callers
   * must check for null before switching on it.
   */
  public static final class DownloadException extends Exception
  {

    public enum DownloadExceptionType
    {

      DOWNLOAD_FAILED,
      NOT_ENOUGH_SPACE,
      AVAILAIBLE_SPACE_VERIFICATION_FAILED,
      UNABLE_TO_CREATE_TICKET,
      COMPLETE_ARCHIVE_DOES_NOT_EXIST,
      UNABLE_TO_EXTRACT_ARCHIVE,
      EXTERNAL_STORAGE_NOT_AVAILABLE,
      DOWNLOAD_TOO_BIG_FOR_MOBILE_NETWORK,
      NOT_WHITELISTED_IN_DATASAVER_MODE,
      UNABLE_TO_GET_FILE_SIZE,
      DRM_ERROR,
      DOCUMENT_CORRUPTED,
      SERVER_ERROR,
      CANCELLED,
      DEVICE_NOT_AUTHORIZED,
      MAX_LOCK_ERROR,
    }

    public final DownloadExceptionType type;

    public DownloadException(DownloadExceptionType type)
    {
      this.type = type;
    }

    public DownloadException(String detailMessage, Throwable throwable, DownloadExceptionType type)
    {
      super(detailMessage, throwable);
      this.type = type;
    }

    public DownloadException(String detailMessage, Throwable throwable)
    {
      super(detailMessage, throwable);
      this.type = null;
    }

    public DownloadException(String detailMessage, DownloadExceptionType type)
    {
      super(detailMessage);
      this.type = type;
    }

    public DownloadException(String detailMessage)
    {
      super(detailMessage);
      this.type = null;
    }

    public DownloadExceptionType getType()
    {
      return type;
    }

  }
}
