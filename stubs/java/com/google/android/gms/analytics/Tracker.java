// Stand-in for the Google Analytics tracker (com.google.android.gms:play-services-analytics; it dispatches hits to its servers, and Tag Manager is not served): records what it is given, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
  public final String trackingId;
  private String screenName;
  /** Hits sent, each with the screen name current when it was sent ("&cd"). */
  public final List<Map<String, String>> hits = new ArrayList<>();

  Tracker(String trackingId) {
    this.trackingId = trackingId;
  }

  public synchronized void setScreenName(String screenName) {
    this.screenName = screenName;
  }

  public synchronized void send(Map<String, String> params) {
    final Map<String, String> hit = new HashMap<>(params);
    if (screenName != null) {
      hit.put("&cd", screenName);
    }
    hits.add(hit);
  }
}
