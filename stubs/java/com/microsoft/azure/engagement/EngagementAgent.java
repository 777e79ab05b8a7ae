// Stand-in for the Azure Mobile Engagement SDK agent (not on a public registry): records what it is given, sends nothing.
package com.microsoft.azure.engagement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class EngagementAgent {
  private static EngagementAgent instance;

  /** Calls received, in order: the call's name, then its arguments. */
  public final List<Object[]> calls = new ArrayList<>();
  /** The activity being shown (null after endActivity). */
  public String currentActivity;

  public static synchronized EngagementAgent getInstance(Context context) {
    if (instance == null) {
      instance = new EngagementAgent();
    }
    return instance;
  }

  private synchronized void record(Object... call) {
    calls.add(call);
  }

  public void startJob(String name, Bundle extras) {
    record("startJob", name, extras);
  }

  public void endJob(String name) {
    record("endJob", name);
  }

  public void sendSessionEvent(String name, Bundle extras) {
    record("sendSessionEvent", name, extras);
  }

  public void sendError(String name, Bundle extras) {
    record("sendError", name, extras);
  }

  public synchronized void startActivity(Activity activity, String name, Bundle extras) {
    currentActivity = name;
    record("startActivity", name, extras);
  }

  public synchronized void endActivity() {
    record("endActivity", currentActivity);
    currentActivity = null;
  }

  public void sendJobEvent(String name, String jobName, Bundle extras) {
    record("sendJobEvent", name, jobName, extras);
  }

  public void sendJobError(String name, String jobName, Bundle extras) {
    record("sendJobError", name, jobName, extras);
  }

  public void sendAppInfo(Bundle appInfo) {
    record("sendAppInfo", appInfo);
  }
}
