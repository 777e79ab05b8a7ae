// Stand-in for the Matomo/Piwik tracker (org.piwik.sdk:piwik-sdk, not served): records the events it is given, sends nothing.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {
  private static Piwik instance;

  public static synchronized Piwik getInstance(Context context) {
    if (instance == null) {
      instance = new Piwik();
    }
    return instance;
  }

  public Tracker newTracker(TrackerConfig config) {
    return new Tracker(config);
  }
}
