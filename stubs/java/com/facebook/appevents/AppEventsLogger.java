// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
  /** How many times the app was reported as activated. */
  public static volatile int activations;

  public static void activateApp(Application application) {
    activations++;
  }
}
