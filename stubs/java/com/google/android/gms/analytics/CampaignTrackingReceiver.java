// Stand-in for the Google Analytics tracker (com.google.android.gms:play-services-analytics; it dispatches hits to its servers, and Tag Manager is not served): records what it is given, sends nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
  /** The last campaign referrer received. */
  public static volatile String lastReferrer;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && "com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
      lastReferrer = intent.getStringExtra("referrer");
    }
  }
}
