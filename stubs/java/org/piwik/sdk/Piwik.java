// Stand-in for the Matomo/Piwik tracker (org.piwik.sdk:piwik-sdk, not served): records the events it is given, sends nothing.
package org.piwik.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class Piwik {
  private static Piwik instance;
  /** The trackers made, in order. */
  public final List<Tracker> trackers = new ArrayList<>();

  public static synchronized Piwik getInstance(Context context) {
    if (instance == null) {
      instance = new Piwik();
    }
    return instance;
  }

  public Tracker newTracker(TrackerConfig config) {
    Tracker tracker = new Tracker(config);
    trackers.add(tracker);
    return tracker;
  }
}
