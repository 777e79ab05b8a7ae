package com.evdarix.standalone.app.giepresse.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * Receives the push messages that the Batch SDK hands to the application and passes the silent ones, those carrying
 * a "silent_push_data" payload and no "msg" text, to the {@link SilentPushService}.
 */
public final class SilentPushReceiver
    extends BroadcastReceiver
{

  public static final String PUSH_RECEIVED_ACTION = "com.batch.android.intent.action.push.RECEIVE";

  public static final Logger log = LoggerFactory.getInstance(SilentPushReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Only a Batch push with silent data and no "msg" text goes on; any other action, or a push
    // with display text, is left alone.
    if (PUSH_RECEIVED_ACTION.equals(intent.getAction()) && intent.getStringExtra("msg") == null
        && intent.getStringExtra("silent_push_data") != null)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Received a silent push: handing it to the silent push service");
      }
      SilentPushService.enqueueWork(context, intent);
    }
  }

}
