// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
  private static volatile Context applicationContext;

  private FacebookSdk() {
  }

  public static void sdkInitialize(Context context) {
    applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public static boolean isInitialized() {
    return applicationContext != null;
  }
}
