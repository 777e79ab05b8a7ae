// Stand-in for MoPub's intent helper (com.mopub:mopub-sdk, an ad service, not served): starts the activity, from any context.
package com.mopub.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Intents {
  public static void startActivity(Context context, Intent intent) {
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
