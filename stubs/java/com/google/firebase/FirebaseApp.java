// Stand-in for Firebase core (com.google.firebase:firebase-common, left out: see README): holds the app's context, contacts nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
  private static FirebaseApp instance;
  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  public static synchronized FirebaseApp initializeApp(Context context) {
    if (instance == null) {
      instance = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
    return instance;
  }

  public Context getApplicationContext() {
    return context;
  }
}
