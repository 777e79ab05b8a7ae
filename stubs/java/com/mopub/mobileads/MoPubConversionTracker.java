// Stand-in for MoPub's conversion tracker (com.mopub:mopub-sdk, an ad service, not served): counts the app opens, sends nothing.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {
  public int appOpensReported;

  public MoPubConversionTracker(Context context) {
  }

  /**
   * Counts every call; MoPub reports an app open once per install.
   */
  public void reportAppOpen() {
    appOpensReported++;
  }
}
