// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, left out: see README): records what it is given, sends nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  /** Events logged, in order: name and a copy of its parameters. */
  public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
  public final Map<String, String> userProperties = new HashMap<>();
  public final List<String> screens = new ArrayList<>();

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  /**
   * Takes any name; Firebase Analytics drops names over 40 characters or reserved ones.
   */
  public synchronized void logEvent(String name, Bundle params) {
    events.add(new java.util.AbstractMap.SimpleImmutableEntry<>(name, params == null ? null : new Bundle(params)));
  }

  public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
    screens.add(screenName != null ? screenName : activity.getClass().getSimpleName());
  }

  public synchronized void setUserProperty(String name, String value) {
    if (value == null) {
      userProperties.remove(name);
    } else {
      userProperties.put(name, value);
    }
  }
}
