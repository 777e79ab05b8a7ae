// Stand-in for the Matomo/Piwik tracker (org.piwik.sdk:piwik-sdk, not served): records the events it is given, sends nothing.
package org.piwik.sdk;

public class TrackerConfig {
  public final String apiUrl;
  public final int siteId;
  public final String trackerName;

  public TrackerConfig(String apiUrl, int siteId, String trackerName) {
    this.apiUrl = apiUrl;
    this.siteId = siteId;
    this.trackerName = trackerName;
  }
}
