// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served): records what it is given, sends nothing.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

  public boolean collectionEnabled;
  public String userId;
  public final Map<String, String> customKeys = new HashMap<>();
  public final List<String> logs = new ArrayList<>();
  public final List<Throwable> recordedExceptions = new ArrayList<>();

  /**
   * Here this works even before FirebaseApp.initializeApp runs, unlike the real getInstance, which
   * throws when no default app is set up.
   */
  public static FirebaseCrashlytics getInstance() {
    return instance;
  }

  public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
    collectionEnabled = enabled;
  }

  public synchronized void recordException(Throwable throwable) {
    recordedExceptions.add(throwable);
  }

  public synchronized void log(String message) {
    logs.add(message);
  }

  public synchronized void setCustomKey(String key, String value) {
    customKeys.put(key, value);
  }

  public synchronized void setUserId(String identifier) {
    userId = identifier;
  }
}
