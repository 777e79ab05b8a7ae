// Stand-in for the Google Analytics tracker (com.google.android.gms:play-services-analytics; it dispatches hits to its servers, and Tag Manager is not served): records what it is given, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
  private static GoogleAnalytics instance;
  private final Map<String, Tracker> trackers = new HashMap<>();

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public synchronized Tracker newTracker(String trackingId) {
    Tracker tracker = trackers.get(trackingId);
    if (tracker == null) {
      tracker = new Tracker(trackingId);
      trackers.put(trackingId, tracker);
    }
    return tracker;
  }
}
