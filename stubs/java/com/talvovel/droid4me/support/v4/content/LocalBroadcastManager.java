// Replacement for the maker's droid4me local broadcast manager, written from its callers.
package com.talvovel.droid4me.support.v4.content;

import java.util.ArrayList;
import java.util.List;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Broadcasts within the process: an intent sent from any thread is delivered on the main thread to every receiver
 * whose filter matches it (action, data, categories), in the order of registration.
 */
public final class LocalBroadcastManager
{

  private static final class ReceiverRecord
  {

    final BroadcastReceiver receiver;

    final IntentFilter filter;

    ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter)
    {
      this.receiver = receiver;
      this.filter = filter;
    }

  }

  private static LocalBroadcastManager instance;

  public static synchronized LocalBroadcastManager getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new LocalBroadcastManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
    return instance;
  }

  private final Context context;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private final List<ReceiverRecord> receivers = new ArrayList<>();

  private LocalBroadcastManager(Context context)
  {
    this.context = context;
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    synchronized (receivers)
    {
      receivers.add(new ReceiverRecord(receiver, filter));
    }
  }

  public void unregisterReceiver(BroadcastReceiver receiver)
  {
    synchronized (receivers)
    {
      for (int index = receivers.size() - 1; index >= 0; index--)
      {
        if (receivers.get(index).receiver == receiver)
        {
          receivers.remove(index);
        }
      }
    }
  }

  /**
   * @return whether at least one receiver matches the intent; delivery happens later, on the main thread
   */
  public boolean sendBroadcast(final Intent intent)
  {
    final List<BroadcastReceiver> matching = match(intent);
    if (matching.isEmpty())
    {
      return false;
    }
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        deliver(intent, matching);
      }
    });
    return true;
  }

  private List<BroadcastReceiver> match(Intent intent)
  {
    final String type = intent.resolveTypeIfNeeded(context.getContentResolver());
    final List<BroadcastReceiver> matching = new ArrayList<>();
    synchronized (receivers)
    {
      for (ReceiverRecord record : receivers)
      {
        if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
        {
          matching.add(record.receiver);
        }
      }
    }
    return matching;
  }

  private void deliver(Intent intent, List<BroadcastReceiver> matching)
  {
    for (BroadcastReceiver receiver : matching)
    {
      // A receiver unregistered in the meantime does not get the intent
      boolean stillRegistered = false;
      synchronized (receivers)
      {
        for (ReceiverRecord record : receivers)
        {
          if (record.receiver == receiver)
          {
            stillRegistered = true;
            break;
          }
        }
      }
      if (stillRegistered)
      {
        receiver.onReceive(context, intent);
      }
    }
  }

}
