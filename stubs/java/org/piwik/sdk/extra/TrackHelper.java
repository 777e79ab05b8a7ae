// Stand-in for the Matomo/Piwik tracker (org.piwik.sdk:piwik-sdk, not served): records the events it is given, sends nothing.
package org.piwik.sdk.extra;

import java.util.HashMap;
import java.util.Map;
import org.piwik.sdk.Tracker;

/**
 * Collects an event's parameters in a map; with hands the tracker a copy, unaffected by later
 * builder calls.
 */
public class TrackHelper {
  private TrackHelper() {
  }

  public static TrackHelper track() {
    return new TrackHelper();
  }

  public EventBuilder event(String category, String action) {
    return new EventBuilder(category, action);
  }

  public static class EventBuilder {
    private final Map<String, Object> event = new HashMap<>();

    EventBuilder(String category, String action) {
      event.put("category", category);
      event.put("action", action);
    }

    public EventBuilder name(String name) {
      event.put("name", name);
      return this;
    }

    public EventBuilder value(Float value) {
      event.put("value", value);
      return this;
    }

    public void with(Tracker tracker) {
      tracker.track(new HashMap<>(event));
    }
  }
}
