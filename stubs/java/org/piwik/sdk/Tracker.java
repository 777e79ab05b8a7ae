// Stand-in for the Matomo/Piwik tracker (org.piwik.sdk:piwik-sdk, not served): records the events it is given, sends nothing.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
  public final TrackerConfig config;
  /** Events tracked, each as its parameters (category, action, name, value). */
  public final List<Map<String, Object>> events = new ArrayList<>();

  Tracker(TrackerConfig config) {
    this.config = config;
  }

  public synchronized void track(Map<String, Object> event) {
    events.add(event);
  }
}
