// Stand-in for the Capptain SDK agent (not on a public registry): records what it is given, sends nothing.
package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public class CapptainAgent {
  private static CapptainAgent instance;

  /** Calls received, in order: the call's name, then its arguments. */
  public final List<Object[]> calls = new ArrayList<>();
  /** The activity being shown (null after endActivity). */
  public String currentActivity;

  public static synchronized CapptainAgent getInstance(Context context) {
    if (instance == null) {
      instance = new CapptainAgent();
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
}
